/*
 * Click handler that opens the privacy policy through CloudHelper, using the activity it was built
 * with.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.view.View;

import com.evvinia.lib.centraldata.CloudHelper;

final class SupportClickListener implements View.OnClickListener
{
    final Activity activity;
    SupportClickListener(Activity activity) { this.activity = activity; }
    @Override
    public void onClick(View v)
    {
        CloudHelper.showPrivacyPolicy(activity);
    }
}
