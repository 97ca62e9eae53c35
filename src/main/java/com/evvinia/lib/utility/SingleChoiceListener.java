/*
 * Records the checked item index as the TaskMessage's position; dispatching is left to the
 * dialog's OK button.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class SingleChoiceListener implements DialogInterface.OnClickListener {
	final TaskMessage callback;
	SingleChoiceListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.position=whichButton;
    }
}
