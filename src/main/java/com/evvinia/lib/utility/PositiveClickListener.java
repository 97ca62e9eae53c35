/*
 * Dispatches the TaskMessage with whatever position and label earlier handlers, such as a choice
 * listener, stored in it.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
	final TaskMessage callback;
	PositiveClickListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.dispatch();
    }
}
