/*
 * Shows all price rows from TicketProvider.priceUri in a list through a SimpleCursorAdapter, with
 * setViewValue formatting the used flag, the price and a duration title. Tapping a row opens an
 * edit dialog filled from that cursor row. Confirming it posts TaskMessage code 11112 back to
 * handleResult, which calls savePrice to read the edited fields and store them through
 * CalendarHelper.setPrice.
 */
package com.belberia.traveltickets;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.calendar.CalendarHelper;
import app.util.TextBuilder;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

public class ScreenPrices extends BaseActivity implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener
{
    /*==========================================
     * App Info
     *==========================================*/
    @Override public void onCreate(Bundle savedInstanceState)
    {
        screenTag = "screen-prices";
        drawerEnabled = true; showAds = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tickets_prices);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);

        // load details into list view
        Cursor priceCursor = managedQuery(TicketProvider.priceUri, null, null, null, null);
        // "code" is mapped twice: the title slot is then overwritten by setViewValue with a
        // duration, and the code slot keeps the plain text.
        String[] from = new String[] { "code", "code", "amount", "isused" };
        int[] to = new int[] { R.id.field_title, R.id.field_code, R.id.field_price, R.id.field_isused };
        SimpleCursorAdapter priceListAdapter = new SimpleCursorAdapter(this, R.layout.listitem_prices, priceCursor, from, to);
        priceListAdapter.setViewBinder(this);
        listView.setAdapter(priceListAdapter);
    }

    /*==========================================
     * Event handlers
     *==========================================*/
    @Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_prices, menu); return super.onCreateOptionsMenu(menu); }
    /* Options menu item clicked (toolbar or options button) - handle app-specific events & pass to super (item tag has to be same as action id) */
    @Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.menu_options:
			TicketHelper.openPreferences(this); return true;
		case R.id.menu_help_email:
			CloudHelper.showDeveloperEmail(this); return true;
		case R.id.menu_calculate:
			runCalculation(); return true;
		case R.id.menu_today:
			goToToday(); return true;
		}
		return super.onOptionsItemSelected(item);
	}
    /* Save state - called before activity stopped in case OS needs to terminate, so it may be restored later */
    @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
    /* Handle background messages */
    @Override protected boolean handleResult(TaskMessage message)
	{
    	// Handle response per request type (if available)
    	this.dialog = null;
    	try
    	{
			switch (message.code)
			{
			// A price edit dialog was confirmed.
			case 11112:
				savePrice(message);
				return true;
			}
    	} catch (Exception e) { AppLog.debug("Settings", TextBuilder.create("Message Error: ").append(e.getMessage()).toString()); }
    	// Other codes, and results after a caught exception, go to the base class.
    	return super.handleResult(message);
	}

    /*==========================================
     * Private functions - list click/navigate
     *==========================================*/
    // price item clicked - display price update dialog
    public void onItemClick(AdapterView<?> list, View item, int position, long id)
	{
		View editView = getLayoutInflater().inflate(R.layout.edit_prices, null);
		SimpleCursorAdapter adapter = ((SimpleCursorAdapter)list.getAdapter());
		// Moves the adapter's shared cursor to the tapped row before reading its columns.
		Cursor cursor = adapter.getCursor(); cursor.moveToPosition(position);

		// A non-zero isused counts as used.
		boolean isUsed = cursor.getInt(cursor.getColumnIndex("isused")) != 0;
		double priceValue = cursor.getDouble(cursor.getColumnIndex("amount"));
		String priceCode = cursor.getString(cursor.getColumnIndex("code"));
		String priceTitle = CalendarHelper.formatDuration(this, cursor.getInt(cursor.getColumnIndex("months")), cursor.getInt(cursor.getColumnIndex("days")));

		((TextView)editView.findViewById(R.id.field_code)).setText(priceCode);
		((TextView)editView.findViewById(R.id.field_title)).setText(priceTitle);
		((EditText)editView.findViewById(R.id.field_price)).setText(String.format("%1.2f", priceValue));
		((CompoundButton)editView.findViewById(R.id.field_isused)).setChecked(isUsed);

		// Carries the row id, with the price code as text (used in the success message) and as
		// payload (used as the key to save). extra holds the price before editing.
		TaskMessage msg = new TaskMessage(id, 11112, priceCode, screenHandler);
		msg.extra = priceValue; msg.payload = priceCode;
		dialog = UiHelper.showViewDialog(this, ResourceStrings.getString(getResources(), R.string.title_edit_price), null, msg, editView);
	}
    // save prices
    private void savePrice(TaskMessage message)
	{
		// The dialog view may be gone by the time the result arrives, which shows an error instead
		// of saving.
		View editView = message.viewRef.get();
		String priceCode = message.text;
		if (editView == null) { UiHelper.showMessage(this, R.string.error_dialog_setvalue); return; }

		// retrieve price
		String priceTag = message.payload.toString();
		EditText priceField = (EditText)editView.findViewById(R.id.field_price);
		String priceString = priceField.getText().toString();
		// The checkbox state is saved together with the price text, which is passed unparsed to
		// setPrice.
		boolean isUsed = ((CompoundButton)editView.findViewById(R.id.field_isused)).isChecked();

		// refresh price cache, call helper to save/notify; show message
		AppSettings.cache.loadTickets(true, getContentResolver());
		// On success, "{item}" in the message is replaced by the price code.
		if (!CalendarHelper.setPrice(this, priceTag, priceString, isUsed)) UiHelper.showMessage(this, R.string.error_dialog_setvalue);
		else UiHelper.showMessage(this, ResourceStrings.getString(getResources(), R.string.msg_updated).replace("{item}", priceCode));
	}
    /*==========================================
     * Private functions - view update
     *==========================================*/

    /* Bind cursor data to view (for custom bindings) */
    // used flag as tick or cross, price with two decimals, title as duration
    public boolean setViewValue(View target, Cursor cursor, int columnIndex)
	{
    	// Returning true marks the view as bound, so a missing view or cursor is skipped, not
    	// filled by the adapter.
    	if (target == null || cursor == null) return true;
    	try
    	{
    		int targetId = target.getId();
    		if (targetId == R.id.field_isused)
    		{
				int value = cursor.getInt(columnIndex);
				((ImageView)target).setImageResource(value == 0 ? R.drawable.ic_opt_cross : R.drawable.ic_opt_tick);
				return true;
    		}
    		if (targetId == R.id.field_price)
    		{
        		double price = cursor.getDouble(columnIndex);
        		((TextView)target).setText(String.format("%1.2f", price));
				return true;
    		}
    		if (targetId == R.id.field_title)
    		{
        		// The title is built from the row's months and days, not from the mapped code
        		// column.
        		String fieldText = CalendarHelper.formatDuration(this, cursor.getInt(cursor.getColumnIndex("months")), cursor.getInt(cursor.getColumnIndex("days")));
        		((TextView)target).setText(fieldText);
				return true;
    		}
    	} catch (Exception e) { AppLog.info("Item UPDATE", TextBuilder.create("Error in SetViewValue: ").append(e.getMessage()).toString()); return false; }

    	// Views not handled above, such as the code field, get the adapter's default text binding.
    	return false; // handle default
	}
}
