/*
 * Dialog button handler that hides the soft keyboard for its EditText, taking the context from the
 * dialog's window; the cast expects the dialog to be an AlertDialog.
 */
package com.evvinia.lib.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

final class EditTextClickListener implements DialogInterface.OnClickListener {
    final EditText editText;

    EditTextClickListener(EditText et) {
        editText = et;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context ctx = ((AlertDialog) dialog).getWindow().getContext();
        UiHelper.hideKeyboard(ctx, editText);
    }
}
