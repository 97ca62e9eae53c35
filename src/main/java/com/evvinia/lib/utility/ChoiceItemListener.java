/*
 * Stores the tapped list index as the TaskMessage's position without dispatching, so a later
 * button handler reports the final choice.
 */
package com.evvinia.lib.utility;

import android.content.DialogInterface;

final class ChoiceItemListener implements DialogInterface.OnClickListener{
	final TaskMessage callback;
	ChoiceItemListener(TaskMessage callback) {
		this.callback=callback;
	}
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	callback.position=whichButton;
    }
}
