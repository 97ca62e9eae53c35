/*
 * Dialog button handler that records a declined answer on the shared TaskMessage, setting label
 * "0" and position 0, then dispatches it.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final TaskMessage callback;
	CancelClickListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.label="0";
    	callback.position=0;
    	callback.dispatch();
    }
}
