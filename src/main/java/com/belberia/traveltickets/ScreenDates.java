/*
 * Builds a settings screen from rows inflated into a placeholder, each keyed by a preference tag,
 * and fills them from AppSettings. User edits arrive from date and number picker dialogs (posted
 * back to handleResult as TaskMessage codes 11109 and 11117), a checkbox or a slider. Each edit
 * goes through applyItemChange, which validates the change and persists it before the view is
 * updated. Start and end dates are kept in ISO form in the text field's keyed tag and shown in
 * display format. addItem must run for a tag before setItemValue or readItemValue, since both look
 * rows up in itemViews and ignore unknown tags.
 */
package com.belberia.traveltickets;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import app.calendar.CalendarHelper;
import app.util.TextBuilder;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

public class ScreenDates extends BaseActivity
		implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Rows by preference tag, used for every value lookup.
	 */
	protected Hashtable<String, RowViews> itemViews = new Hashtable<String, RowViews>();
	/**
	 * The same rows in the order they were added.
	 */
	protected List<RowViews> itemList = new ArrayList<RowViews>();

	/*==========================================
	 * App Info
	 *==========================================*/
	@Override public void onCreate(Bundle savedInstanceState)
	{
		screenTag = "screen-settings";
		drawerEnabled = true; showAds = true;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tickets_dates);

		addItem(R.layout.item_select, R.string.txt_start_date, "pref_start_date", null);
		addItem(R.layout.item_select, R.string.txt_end_date, "pref_end_date", null);
		addItem(R.layout.item_select_wide, R.string.txt_force_new_ticket_days, "pref_force_new_ticket_days", null);
		addItem(R.layout.item_check, R.string.txt_exact_end_date, "pref_exact_end", null);
		// Slider data: index 0 is the maximum progress, 1 and 2 are the left and right label
		// texts.
		addItem(R.layout.item_slider, R.string.txt_accuracy_speed, "pref_accuracy", new Object[] { 50, ResourceStrings.getString(getResources(), R.string.txt_speed), ResourceStrings.getString(getResources(), R.string.txt_accuracy) });

		// Initial values pass update=false, so they are only shown, not validated or saved again.
		setItemValue("pref_start_date", AppSettings.startDate, false);
		setItemValue("pref_end_date", AppSettings.endDate, false);
		setItemValue("pref_exact_end", AppSettings.exactEnd, false);
		setItemValue("pref_accuracy", AppSettings.accuracy, false);
		// The row is a text field, so the day count is converted to text here and parsed back in
		// applyItemChange.
		setItemValue("pref_force_new_ticket_days", TextBuilder.create("").append(AppSettings.forceNewTicketDays).toString(), false);
	}
	@Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_settings, menu); return super.onCreateOptionsMenu(menu); }
	/* Options menu item clicked (toolbar or options button) - pass to super if not handled*/
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_calculate:
			runCalculation(); return true;
		case R.id.menu_today:
			goToToday(); return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/* Handle background messages */
	@Override protected boolean handleResult(TaskMessage message)
	{
		// Handle response per request type (if available)
		this.dialog = null;
		try
		{
			// dates picked, set field
			switch (message.code)
			{
				// A date picker dialog was confirmed; message.text is used as the row tag and the
				// payload as the picker.
				case 11109:
					// picker selected date
					if (message.payload != null) try
					{
						DatePicker picker = (DatePicker)message.payload;
						// Calendar.set keeps the current time of day, but only the date part is
						// formatted below.
						Calendar cal = Calendar.getInstance(); cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
						String dateString = DateFormats.ISO_DATE.format(cal.getTime());
						// update=true, so the date is validated and saved first; if rejected, the
						// field keeps its old value.
						setItemValue(message.text, dateString, true);
					} catch (Exception e)
					{
						UiHelper.showMessage(this, R.string.error_dialog_setvalue);
					}
					return true;
				case 11117:
					// picker selected number
					if (message.payload != null) try
					{
						NumberPicker picker = (NumberPicker)message.payload;
						// The picked number is passed as text, matching how the field stores and
						// parses it.
						setItemValue(message.text, ""+picker.getValue(), true);
					} catch (Exception e)
					{
						UiHelper.showMessage(this, R.string.error_dialog_setvalue);
					}
					return true;
			}
		} catch (Exception e1) { AppLog.debug("Settings", TextBuilder.create("Message Error: ").append(e1.getMessage()).toString()); }
		// Codes not handled here, and results after a caught exception, go to the base class.
		return super.handleResult(message);
	}

	/*==========================================
	 * Helper functions
	 *==========================================*/
	private void addItem(int resource, int textId, String tag, Object[] data)
	{
		// Inflated without a parent, then attached to the placeholder on the next line.
		View item = getLayoutInflater().inflate(resource, null);
    	((ViewGroup)findViewById(R.id.placeholder)).addView(item);

    	TextView titleText = (TextView)item.findViewById(R.id.item_title);
    	if (titleText != null) titleText.setText(textId);
		// The view with id item_value carries the preference tag, which the listeners read back to
		// know which setting changed.
		View target = item.findViewById(R.id.item_value);
		target.setTag(tag);
		RowViews newRow = new RowViews(textId, tag, item, titleText, target);
		itemViews.put(tag, newRow); itemList.add(newRow);

        // register item with listener
        AppLog.warn("Add Item", tag + "=" + target.getTag());
		// Only text fields open a dialog through onClick; the other kinds apply changes from their
		// own listeners.
		if (target instanceof EditText) ((EditText)target).setOnClickListener(this);
		if (target instanceof CompoundButton) ((CompoundButton)target).setOnCheckedChangeListener(this);
		if (target instanceof SeekBar)
		{
			// The default maximum is 50, replaced by data[0] when given; a key press moves 10, one
			// accuracy step.
			final SeekBar seekBar = (SeekBar) target; seekBar.setProgress(0); seekBar.setMax(50);
			seekBar.setKeyProgressIncrement(10);
			if (data != null && data.length > 0) seekBar.setMax((Integer)data[0]);
            seekBar.setOnSeekBarChangeListener(this);
			TextView minText = (TextView)item.findViewById(R.id.item_text_left);
			if (data != null && data.length > 1)
			{
				minText.setText(data[1].toString());
				minText.setOnClickListener(new View.OnClickListener()
				{
					// Setting progress in code reports fromUser=false, so onProgressChanged is
					// called by hand with true to save the step. The result is clamped at 0.
					public void onClick(View v) { seekBar.setProgress(Math.max(0, seekBar.getProgress() - 10)); onProgressChanged(seekBar, seekBar.getProgress(), true); }
				});
			} else minText.setVisibility(View.GONE);
			TextView maxText = (TextView)item.findViewById(R.id.item_text_right);
			if (data != null && data.length > 2)
			{
				maxText.setText(data[2].toString());
				maxText.setOnClickListener(new View.OnClickListener()
				{
					// Steps up by 10, clamped at the maximum, and saves the same way as the left
					// label.
					public void onClick(View v) { seekBar.setProgress(Math.min(seekBar.getMax(), seekBar.getProgress() + 10)); onProgressChanged(seekBar, seekBar.getProgress(), true); }
				});
			} else maxText.setVisibility(View.GONE);
		}
	}
	private void setItemValue(String tag, Object value, boolean update)
	{
		// Unknown tags are ignored without error.
		if (!itemViews.containsKey(tag)) return;
		// With update=false the view is set without saving; with update=true a rejected or
		// unchanged value leaves the view as is.
		boolean result = !update || applyItemChange(tag, value);
		if (!result) return;
		View target = itemViews.get(tag).valueView;

		if (target instanceof EditText)
		{
			// Keep the stored date in the view tag, show it in display format
			if (tag.equals("pref_start_date") || tag.equals("pref_end_date"))
			{
				// setTag with a key needs a resource id, and the view's own id is used;
				// readItemValue reads the ISO string back from here.
				target.setTag(target.getId(), value.toString());
				value = CalendarHelper.formatDisplayDate(CalendarHelper.parseDate(value.toString()));
			}
		 	((EditText)target).setText(value.toString());
		 	return;
		}
		if (target instanceof CompoundButton)
		{
			((CompoundButton)target).setChecked((Boolean)value); return;
		}
		if (target instanceof SeekBar)
		{
			// middle of the slider step for this accuracy level
			((SeekBar)target).setProgress((4 - (Integer)value) * 10 + 5);
			return;
		}
	}
	/* Set value of settings item */
	private boolean applyItemChange(String itemTag, Object value)
	{
		// Returns true only if something was saved; setItemValue then shows the value.
		boolean changed = false;

		// Get changed values
        if (itemTag.equals("pref_exact_end") && AppSettings.exactEnd != (Boolean)value)
        {
	        // Written to shared preferences with commit before the in-memory setting is updated.
	        boolean newState = (Boolean)value;
			SharedPreferences.Editor prefsEditor = AppSettings.getPreferences(this).edit();
			prefsEditor.putBoolean("pref_exact_end", newState);
			prefsEditor.commit();

			AppSettings.exactEnd = newState;
			changed = true;
        }
        if (itemTag.equals("pref_accuracy") && AppSettings.accuracy != (Integer)value)
        {
        	AppSettings.setAccuracy(this, (Integer)value);
        	AppLog.warn("Settings", "set accuracy="+value.toString());
			changed = true;
        }
        if (itemTag.equals("pref_force_new_ticket_days"))
        {
	        // Falls back to 4 days when the value can't be parsed.
	        int totalDays = 4;
			try { totalDays = Integer.parseInt(value.toString()); } catch (Exception e) {}
			if (totalDays != AppSettings.forceNewTicketDays)
	        {
				SharedPreferences.Editor prefsEditor = AppSettings.getPreferences(this).edit();
				prefsEditor.putInt("pref_force_new_ticket_days", totalDays);
				prefsEditor.commit();

				AppSettings.forceNewTicketDays = totalDays;
				changed = true;
	        }
        }
        // For date settings, store new value (after validation)
        String startDateValue = readItemValue("pref_start_date").toString();
        String endDateValue = readItemValue("pref_end_date").toString();
        if (itemTag.equals("pref_start_date")) startDateValue = value.toString();
        if (itemTag.equals("pref_end_date")) endDateValue = value.toString();

        // check min (1 month) & max (25 months) durations
        Calendar minEndDate = CalendarHelper.parseDate(startDateValue); minEndDate.add(Calendar.MONTH, 1);
        Calendar useEndDate = CalendarHelper.parseDate(endDateValue);
        Calendar maxEndDate = CalendarHelper.parseDate(startDateValue); maxEndDate.add(Calendar.MONTH, 25);
        // The end must be at least one month after the start. The message depends on which field
        // was edited: an error about the start when the start changed, otherwise about the end.
        if (useEndDate.before(minEndDate))
        {
        	String msg = ResourceStrings.getString(getResources(), R.string.error_end_date);
			if (itemTag.equals("pref_start_date")) msg = ResourceStrings.getString(getResources(), R.string.error_start_date);
			UiHelper.showMessage(this, msg);
			return false;
        }
        // The end may be at most 25 months after the start, with the same choice of message.
        if (useEndDate.after(maxEndDate))
        {
        	String msg = ResourceStrings.getString(getResources(), R.string.error_end_date_2);
			if (itemTag.equals("pref_start_date")) msg = ResourceStrings.getString(getResources(), R.string.error_start_date_2);
			UiHelper.showMessage(this, msg);
        	return false;
        }

        // Both dates are saved together, and only when either differs from the stored one.
        if (!startDateValue.equals(AppSettings.startDate) || !endDateValue.equals(AppSettings.endDate))
        {
        	AppSettings.setStartEndDates(this, startDateValue, endDateValue);
			changed = true;
        }

        return changed;
	}

	/* Handle user interaction */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The tag was set on the value view in addItem.
		String optTag = buttonView.getTag().toString();
		applyItemChange(optTag, isChecked);
	}
	@Override public void onClick(View target)
	{
		// show dialog if not handled
    	String dialogTag = target.getTag().toString();
		AppLog.warn("dates", "clicked " + dialogTag);
    	AlertDialog dialog = null;
    	if (dialogTag.equals("pref_start_date") || dialogTag.equals("pref_end_date"))
    	{
    		AppLog.warn("dates", "display date picker");
	    	if (itemViews.containsKey(dialogTag))
	    	{
		    	String dateString = readItemValue(dialogTag).toString(); // as text
				Calendar cal = Calendar.getInstance();

				DatePicker picker = (DatePicker)getLayoutInflater().inflate(R.layout.custom_datepicker, null);
				// The picker is preset to today, so an unparsable stored date leaves it on today.
				picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	
				// parse date string & update picker
				try
				{
					cal.setTime(DateFormats.ISO_DATE.parse(dateString));
					picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				} catch (Exception e) { /* ignore - keep today */ }
	
				// create dialog view
				TaskMessage msg = new TaskMessage(0L, 11109, dialogTag, screenHandler);
				msg.payload = picker;
				dialog = UiHelper.showViewDialog(this, ResourceStrings.getString(getResources(), R.string.dlg_select_date_title), null, msg, picker);
	    	}
    	}
    	else if (dialogTag.equals("pref_force_new_ticket_days"))
    	{
    		String dialogTitle = ResourceStrings.getString(getResources(), R.string.txt_force_new_ticket_days);
	    	if (itemViews.containsKey(dialogTag))
	    	{
		    	String numberString = readItemValue(dialogTag).toString(); // as text
		    	// Falls back to 4 if the field text isn't a number.
		    	int newNumber = 4;
		    	try { newNumber = Integer.parseInt(numberString); } catch (Exception e) {}

				NumberPicker picker = new NumberPicker(this);
				// The dialog allows only 3 to 28 days.
				picker.setMinValue(3);
				picker.setMaxValue(28);
				picker.setValue(newNumber);

				// create dialog view
				TaskMessage msg = new TaskMessage(0L, 11117, dialogTag, screenHandler);
				msg.payload = picker;
				dialog = UiHelper.showViewDialog(this, dialogTitle, null, msg, picker);
	    	}
    	}
    	else return;
    	// Kept so handleResult can clear it when a result arrives.
    	this.dialog = dialog;
	}
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    	// Only user moves are saved; progress set in code (setItemValue, addItem) reports
    	// fromUser=false.
    	if (fromUser) applyItemChange("pref_accuracy", progressToValue(progress));
    }
    // slider steps of 10 map to accuracy 4 (left) down to 0
    private int progressToValue(int progress)
    {
		// Each 10 of progress is one step, with low progress giving high accuracy: 0–9 gives 4,
		// 40–49 gives 0, and 50 gives −1, which is clamped to 0.
		int roundedValue = (int) Math.floor((progress - 0.0) / 10.0);
    	int value = 4 - roundedValue;
		if (value < 0) value = 0;
		if (value > 4) value = 4;
        return value;
    }
    private Object readItemValue(String key)
    {
		// Unknown keys read as an empty string.
		if (!itemViews.containsKey(key)) return "";
		View target = itemViews.get(key).valueView;

		if (target instanceof EditText)
		{
			// Dates come from the keyed tag in ISO form, not from the displayed text.
			if (key.equals("pref_start_date") || key.equals("pref_end_date")) return target.getTag(target.getId()).toString();
			return ((EditText)target).getText().toString();
		}
		if (target instanceof CompoundButton) return ((CompoundButton)target).isChecked();
		// The slider is read as the accuracy level, not as raw progress.
		if (target instanceof SeekBar) return progressToValue(((SeekBar)target).getProgress());
		return "";
    }
}
