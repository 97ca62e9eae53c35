/*
 * Marks the TaskMessage as cancelled with position -1 and cancels the dialog, without dispatching
 * the callback itself.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener
{
	final TaskMessage callback;
	NegativeClickListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.position=-1;
    	dialog.cancel();
    }
}
