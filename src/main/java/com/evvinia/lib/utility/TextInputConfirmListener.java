/*
 * On confirm, copies the text field's contents into the TaskMessage label, sets position 1, hides
 * the keyboard and dispatches.
 */
package com.evvinia.lib.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputConfirmListener implements DialogInterface.OnClickListener
{
	final TaskMessage callback;
	final EditText input;
	TextInputConfirmListener(TaskMessage callback, EditText input) {
		this.callback=callback;
		this.input=input;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.label=input.getText().toString();
    	callback.position=1;
    	// The keyboard is hidden before dispatch, using the dialog window's context to reach the
    	// input method service.
    	UiHelper.hideKeyboard(((AlertDialog)dialog).getWindow().getContext(), input);
    	callback.dispatch();
	}
}
