/*
 * Dialog button handler that records an accepted answer on the shared TaskMessage, setting label
 * "1" and position 1, then dispatches it.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final TaskMessage callback;
	ConfirmClickListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.label="1";
    	callback.position=1;
    	callback.dispatch();
    }
}
