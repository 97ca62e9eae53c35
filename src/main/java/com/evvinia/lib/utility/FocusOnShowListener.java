/*
 * When a dialog appears, gives focus to the given view and asks the input method service to show
 * the soft keyboard for it.
 */
package com.evvinia.lib.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

final class FocusOnShowListener implements DialogInterface.OnShowListener {
	final View view;
	FocusOnShowListener(View v){
		view = v;
	}
    @Override
    public void onShow(final DialogInterface dialog) {
		if(!view.isFocused()) view.requestFocus();
		Window wnd = ((AlertDialog)dialog).getWindow();
		Context c = wnd.getContext();
		if(view!=null){
			try {
				// A failure to reach the input method service is swallowed, so the dialog still
				// opens without the keyboard.
				InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}catch(Exception e){
			}
		}
		view.dispatchWindowFocusChanged(true);
    }

}
