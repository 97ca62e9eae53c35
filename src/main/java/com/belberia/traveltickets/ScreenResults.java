/*
 * Results screen. The tag, the drawer flag and the ads flag are set before the base onCreate is
 * called, and the list is then filled from a ResultsAdapter. Each resume reloads the day cache and
 * redraws the list, so edits made elsewhere show up.
 */
package com.belberia.traveltickets;

import android.os.Bundle;

/**
 * Lists the tickets to buy, with their dates and the running total.
 */
public class ScreenResults extends BaseActivity
{
    protected ResultsAdapter adapter;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        screenTag = "screen-results";
        drawerEnabled = true; showAds = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tickets_results);
        adapter = new ResultsAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override protected void onResume()
    {
        super.onResume();
        AppSettings.cache.loadDays(this, true, false);
        adapter.notifyDataSetChanged();
    }
}
