/*
 * Handles the consent dialog's non-personalized choice. It sets the shared TaskMessage position to
 * 1, applies NON_PERSONALIZED consent through TicketHelper, and closes the dialog. It then
 * dispatches the message so the waiting code can continue.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.evvinia.lib.utility.TaskMessage;
import com.google.ads.consent.ConsentStatus;

final class NonPersonalizedConsentListener implements View.OnClickListener
{
    final TaskMessage consentState;
    final Activity activity;
    final AlertDialog dialog;

    NonPersonalizedConsentListener(TaskMessage state, Activity owner, AlertDialog alert) { this.consentState = state; this.activity = owner; this.dialog = alert; }

    @Override
    public void onClick(View v)
    {
        consentState.position = 1;
        TicketHelper.applyConsentStatus(activity, ConsentStatus.NON_PERSONALIZED);
        dialog.dismiss();
        consentState.dispatch();
    }
}
