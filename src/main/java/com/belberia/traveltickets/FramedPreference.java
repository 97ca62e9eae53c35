package com.belberia.traveltickets;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

/**
 * Preference that keeps its bound row view and widget frame and reports them to bindListener.
 */
public class FramedPreference extends Preference
{
    public View itemView = null; //the overall view for this preference item, which you can use to locate other elements if needed
    public View widgetFrame = null;
    public Preference.OnPreferenceChangeListener bindListener = null;

    public FramedPreference(Context context) { super(context); }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        itemView = view;
        // Reset on every bind, so a frame from an earlier row view is never kept.
        widgetFrame = null;
        if (itemView != null)
            widgetFrame = itemView.findViewById(android.R.id.widget_frame);
        // Called on every bind. The widget frame, which may be null, is passed as the "new value"
        // argument.
        if (bindListener != null)
            bindListener.onPreferenceChange(this, widgetFrame);
    }

}
