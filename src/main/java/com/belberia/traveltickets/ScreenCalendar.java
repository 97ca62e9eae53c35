/*
 * Shows the calculated travel days in a grid and lets the user edit one day's flag, lock and
 * ticket, run a calculation, reset data, sync to the phone calendar, and export or import a text
 * file. Options-menu items and label actions with code 11110 both lead to the same worker methods.
 * Background calculation and import report back through screenHandler as codes 11114, 11115/11121,
 * 11126 and 11120. The day and ticket lists live in the shared AppSettings.cache, which feeds the
 * adapter, export and sync. onResume attaches this screen's adapter and activity to that cache and
 * onPause detaches the adapter, while the dialog field tracks whichever dialog is currently
 * showing.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;

import app.ads.AdManager;
import app.ads.IapManager;
import app.ui.DrawerListActivity;
import app.file.Storage;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

// Main app screen.
public class ScreenCalendar extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Static, so it is shared by every instance in the process: the startup check that starts a
	 * calculation when no days are loaded runs at most once per process, not once per activity.
	 */
	private static boolean firstRun = true;
	/**
	 * showProgressDialog sets these when work starts and dismissDialog(true) clears them. They are
	 * saved in onSaveInstanceState so setupList can reopen the progress dialog after recreation;
	 * isLoading picks the loading text over the calculating text.
	 */
	protected boolean isCalculating = false, isLoading = false;
	protected CalendarAdapter adapter;
	/**
	 * moveToDate sets this before checking the adapter, so a call made before setup keeps the
	 * date. The delayed startup task calls moveToDate again if it is still non-empty.
	 */
	protected String pendingDate = ""; // move to this after loading
	/**
	 * Filled from AppSettings.getDisplayDays; -1 is the auto-fit setting that updateColumnCount
	 * treats specially. It is also saved across recreation.
	 */
	protected int daysWidth = 0; // number of grid columns

	/**
	 * At -1 updateAds does nothing. The 1500 ms startup task sets it to 0, and the first updateAds
	 * call then refreshes adverts, preloads interstitials and moves it to 1. Later calls, such as
	 * those from onResume, only refresh.
	 */
	private int adsState = -1; // -1=not started,0=first time,1=done
	/**
	 * onResume calls scheduleStartupTasks on every resume; this flag keeps the delayed startup
	 * tasks to a single posting per activity instance.
	 */
	private boolean scheduled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenTag = "screen-calendar"; // set before base creation
		DrawerListActivity.restartClass = ScreenCalendar.class;
		drawerEnabled = true;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tickets_calendar);

		// set up the day list
		setupList(savedInstanceState);

		// set selected menu item
		selectItemDelayed(R.id.menu_calendar, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_calendar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each handled item returns true to consume the event. The reset actions and sync go
		// through confirmAction, whose answer comes back to handleResult as code 11116, and any
		// other id falls through to super.
		if (id == R.id.menu_calculate) {
			startCalculation();
			return true;
		} else if (id == R.id.menu_refresh) {
			refreshList(true);
			return true;
		} else if (id == R.id.menu_today) {
			// moveToDate compares this string case-insensitively against each day's dateLabel.
			moveToDate(app.calendar.CalendarHelper.formatDate(Calendar.getInstance()));
			return true;
		} else if (id == R.id.menu_sync) {
			confirmAction("sync", ResourceStrings.getString(getResources(), R.string.dlg_confirm_sync));
			return true;
		} else if (id == R.id.menu_reset_calc) {
			confirmAction("reset", ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_calculated));
			return true;
		} else if (id == R.id.menu_reset_tickets) {
			confirmAction("reset_tickets", ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_tickets));
			return true;
		} else if (id == R.id.menu_reset_all) {
			confirmAction("reset_all", ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_all));
			return true;
		} else if (id == R.id.menu_save) {
			showExportDialog();
			return true;
		} else if (id == R.id.menu_load) {
			showImportDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Ticket selected = (Ticket) parent.getItemAtPosition(position);

		// A null or special grid item opens no editor, so a click on one does nothing.
		if (selected != null && !selected.isSpecial) {
			// show dialog
			View editView = getLayoutInflater().inflate(R.layout.edit_calendar,
					null);

			// set values
			CompoundButton requiredCheckBox = (CompoundButton) editView.findViewById(R.id.field_ticket_required);
			requiredCheckBox.setChecked(selected.flagged);

			CompoundButton lockedCheckBox = (CompoundButton) editView.findViewById(R.id.field_ticket_locked);
			lockedCheckBox.setChecked(selected.reserved);

			// populate spinner with tickets
			Spinner tickets = (Spinner) editView.findViewById(R.id.field_ticket);

			// validTickets is read right after this call, so the tickets must be loaded before the
			// spinner list is built.
			AppSettings.cache.loadTickets(false, getContentResolver()); // ensure tickets are loaded
			ArrayList<String> allowed = new ArrayList<String>();
			// Position 0 is "No Ticket", so spinner positions run one ahead of validTickets. For
			// example, with valid codes [A, B] and ticketName "b", ticketPosition becomes 2; a
			// name that matches no code leaves it at 0.
			allowed.add("No Ticket");
			int ticketPosition = 0;
			for (int i = 0; i < AppSettings.cache.validTickets.size(); i++) {
				PriceRecord ticket = AppSettings.cache.validTickets.get(i);
				allowed.add(ticket.code);
				if (ticket.code.equalsIgnoreCase(selected.ticketName)) {
					ticketPosition = allowed.size() - 1;
				}
			}
			String title = app.calendar.CalendarHelper.formatDisplayDate(selected.date);

			ArrayAdapter<String> ticketAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, allowed);
			ticketAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tickets.setAdapter(ticketAdapter);
			tickets.setSelection(ticketPosition);

			// The dialog's confirmation returns to handleResult as code 11113. saveTicketEdit
			// reads the edited view back through task.viewRef, uses task.title (set to dateLabel
			// here) as the day to change, and uses task.text in the success message.
			TaskMessage message = new TaskMessage(selected.rowId, 11113, title, screenHandler);
			message.extra = selected;
			message.payload = allowed;
			message.title = selected.dateLabel;

			dialog = UiHelper.showViewDialog(this, ResourceStrings.getString(getResources(), R.string.title_edit_calendar) + ": " + title, null, message, editView);
		}
	}

	@Override
	protected boolean handleResult(final TaskMessage task) {
		// While a calculation is running the progress dialog reference is kept so showProgress and
		// dismissDialog can still reach it. Otherwise the dialog that produced this result is
		// forgotten.
		if (!this.isCalculating) {
			dialog = null; // only allow dismiss for calendar actions
		}
		try {
			switch (task.code) {
				case 11110: {
					// action chosen by label
					if (task.label.equals("today")) moveToDate(app.calendar.CalendarHelper.formatDate(Calendar.getInstance()));
					if (task.label.equals("calculate")) startCalculation();
					if (task.label.equals("refresh")) refreshList(true);
					if (task.label.equals("reset")) confirmAction(task.label, ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_calculated));
					if (task.label.equals("reset_tickets")) confirmAction(task.label, ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_tickets));
					if (task.label.equals("reset_all")) confirmAction(task.label, ResourceStrings.getString(getResources(), R.string.dlg_confirm_reset_all));
					if (task.label.equals("save")) showExportDialog();
					if (task.label.equals("load")) showImportDialog();
					if (task.label.equals("sync")) confirmAction(task.label, ResourceStrings.getString(getResources(), R.string.dlg_confirm_sync));
					return true;
				}
				case 11114: {
					// calculation finished
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList(false);
							syncIfEnabled();
							// The forced dismiss clears isCalculating, so a later recreation will
							// not reopen the progress dialog.
							dismissDialog(true);
							AppLog.debug("Calculate", "end");
						}
					});
					return true;
				}
				case 11115:
				case 11121: {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// position and count carry the current step and the total, and label
							// is the text shown in the dialog.
							showProgress(task.position, task.count, task.label);
						}
					});
					return true;
				}
				case 11126: {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList(false);
						}
					});
					return true;
				}
				case 11113: {
					saveTicketEdit(task);
					return true;
				}
				case 11120: {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onImportFinished(task);
						}
					});
					return true;
				}
				case 11116: {
					// do action
					if (task.position == 1) {
						if (task.text.equals("reset")) {
							resetData(true, false, false);
						}
						if (task.text.equals("reset_tickets")) {
							resetData(true, true, false);
						}
						if (task.text.equals("reset_all")) {
							resetData(true, true, true);
						}
						if (task.text.equals("import")) {
							showImportDialog();
						}
						if (task.text.equals("sync")) {
							syncToCalendar(true);
						}
					}
					return true;
				}
			}
		}
		catch (Exception ex) {
			// An exception in any case is logged, and the task then falls through to
			// super.handleResult, as does any code not listed above.
			AppLog.debug("Calendar", "Message Error: " + ex.getMessage());
		}
		return super.handleResult(task);
	}

	// show export in save dialog mode
	protected void showExportDialog() {
		String title = ResourceStrings.getString(this, R.string.dlg_export_select_file);
		String message = ResourceStrings.getString(this, R.string.dlg_export_select_file_msg);

		View hintsView = View.inflate(this, R.layout.saf_hint_backups, null);
		String savePath = FileHelper.getExportsPath();
		// The folder choice returns to onActivityResult with request code 11118, which calls
		// exportToFile.
		dialog = Storage.instance.showOpenTreeDialog(this, AppSettings.getAppPreferences(this), 11118, -1, savePath, hintsView, title, message,
				ResourceStrings.getString(this, R.string.dlg_saf_hints_folder), "pref_not_ask_saf_export");
	}

	protected void exportToFile(String folderName) {
		String exportName = "TravelTickets";
		// The name is lowercased and every character outside a-z, 0-9, '_', '-' and '*' becomes
		// '_', so "TravelTickets" becomes "traveltickets.txt".
		String fileOut = exportName.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_") + ".txt";

		// The file is always written to the cache path first and copied to the chosen folder
		// afterwards.
		String fullFname = FileHelper.cachePath + fileOut;

		AppLog.warn("Export", "to " + fullFname);
		AppSettings.cache.loadTickets(false, getContentResolver());

		// Tab-separated lines ending in CRLF, with booleans written as t or f. "s" lines hold
		// settings under two-letter keys, each "p" line holds one ticket's code, amount and used
		// state, and each "d" line holds a day's dateLabel, flagged, reserved and ticketName.
		StringBuilder sb = new StringBuilder();
		sb.append("s\tst\t" + AppSettings.startDate + "\r\n");
		sb.append("s\teo\t" + AppSettings.endDate + "\r\n");
		sb.append("s\tex\t" + (AppSettings.exactEnd ? "t" : "f") + "\r\n");
		sb.append("s\tac\t" + AppSettings.accuracy + "\r\n");
		sb.append("s\tnt\t" + AppSettings.forceNewTicketDays + "\r\n");
		ArrayList<PriceRecord> tickets = AppSettings.cache.tickets;
		for (int i = 0; i < tickets.size(); i++) {
			PriceRecord ticket = tickets.get(i);
			sb.append("p\t" + ticket.code + "\t" + ticket.amount + "\t" + (ticket.isUsed ? "t" : "f") + "\r\n");
		}

		ArrayList<Ticket> days = AppSettings.cache.days;
		for (int i = 0; i < days.size(); i++) {
			Ticket day = days.get(i);
			if (!day.isSpecial) {

				boolean typeRequired = false;

				// write to file if used(from tickets) or custom date
				int day_of_week = day.date.get(Calendar.DAY_OF_WEEK);
				// typeRequired is the default flag for that day: true on weekdays and false on
				// days isWeekend reports.
				typeRequired = app.calendar.CalendarHelper.isWeekend(day_of_week) ? false : true; // if weekend reverse required logic

				// A day is written only if it has a ticket name or its flag differs from that
				// default. For example, a flagged weekend day with no ticket is written, but an
				// unflagged one is not.
				if (day.hasTicketName() || day.flagged != typeRequired) {
					sb.append("d\t" + day.dateLabel + "\t" + (day.flagged ? "t" : "f") + "\t" + (day.reserved ? "t" : "f") + "\t"
							+ day.ticketName + "\r\n");
				}
			}
		}

		BufferedWriter out = null;
		try {
			File file = new File(fullFname);

			// ensure path exists!
			file.getParentFile().mkdirs();

			// Any earlier export is deleted and a fresh empty file is created before writing.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			out =
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
						StandardCharsets.UTF_8));
			out.append(sb.toString());
		} catch (Exception e) {
			// On failure the method returns before any copy is attempted; the finally block still
			// flushes and closes the writer if it was opened.
			UiHelper.showMessage(this,
					ResourceStrings.getString(this, R.string.error_export) + " "
							+ e.getMessage());
			return;
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
                    // nothing we can do
                }
			}
		}

		// A copy is made only for a non-blank folder other than the cache path. A false result is
		// turned into an exception so it shows the same error message, and in the other branch the
		// success message reports the cache path.
		if (!StringUtils.isBlank(folderName) && !folderName.equals(FileHelper.cachePath)) {
			try {
				AppLog.warn("export", "copy to folder " + folderName);
				boolean result = FileHelper.copyFileWithFallback(FileHelper.cachePath, folderName, fileOut, fileOut, false);
				if (!result) throw new Exception("Unable to access save location " + folderName);
			} catch (Exception e) {
				UiHelper.showMessage(this,
						ResourceStrings.getString(this, R.string.error_export) + " "
								+ e.getMessage());
				return;
			}
		} else {
			folderName = FileHelper.cachePath;
		}

		UiHelper.showMessage(this,
				ResourceStrings.getString(this, R.string.msg_export_saved) + " " + folderName + fileOut);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// export to a chosen folder
			if (requestCode == 11118) {
				String exportFolder = TicketHelper.getExportFolder(resultCode, data);
				// A blank folder skips the export, and returning here keeps this request code away
				// from super.onActivityResult.
				if (!StringUtils.isBlank(exportFolder)) exportToFile(exportFolder); // export to custom location
                return;
			}
			// import from custom location
			if (requestCode == 11119) {
				Uri filePathUri = null;
				// Only RESULT_OK with non-null data yields a Uri; any other result starts no
				// import.
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Get the Uri of the selected file
					filePathUri = data.getData();
					AppLog.warn("saf", "selected import file: " + filePathUri.toString());
				}

				// import
				if (filePathUri != null) {
					// CalendarUpdateTask runs on its own thread and reports completion as code
					// 11120, which handleResult passes to onImportFinished on the UI thread.
					// showProgressDialog(true, true) marks the screen as loading.
					final TaskMessage message = new TaskMessage(0, 11120, "", screenHandler);
					dialog = showProgressDialog(true, true);
					new Thread(new CalendarUpdateTask(this, filePathUri, message)).start();
				}
                return;
			}
		} catch (Exception e) {
			AppLog.debug("Calendar", "activity result Error: " + e.getMessage());
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showImportDialog() {
		String title = ResourceStrings.getString(this, R.string.dlg_import_select_file);
		String message = ResourceStrings.getString(this, R.string.dlg_import_select_file_msg);

		View hintsView = View.inflate(this, R.layout.saf_hint_backups, null);
		String importPath = FileHelper.getExportsPath();
		Storage.instance.showOpenDocumentDialog(this, AppSettings.getAppPreferences(this), 11119, importPath, hintsView, title, message,
				ResourceStrings.getString(this, R.string.dlg_saf_hints_file), "pref_not_ask_saf_import", null);
	}

	// calculate all days!
	private void startCalculation() {
		AppLog.debug("Calculate", "launch");
		dialog = showProgressDialog(true, false);
		final TaskMessage message = new TaskMessage(0, 11114, "", screenHandler);
		// The calculator's completion runs this action, which sends the message to screenHandler
		// as code 11114.
		message.action = new Runnable() {
			@Override
			public void run() {
				try {
					message.dispatchTo(screenHandler);
				} catch (Exception ex) {
					AppLog.warn("Calculate", "cannot make calculator callback");
				}
			}
		};
		DayCalculator cache = AppSettings.cache;
		// Cleared here because the progress dialog's cancel listener sets it to true.
		cache.cancelled = false;
		DayCalculator.CalcTask listener = cache.new CalcTask(this, message);
		// run the calculation off the UI thread
		new Thread(new CallbackRunner(cache, listener)).start();
	}

	public void setupList(Bundle savedInstanceState) {
		listView.setFastScrollEnabled(false);
		adapter = new CalendarAdapter(this);

		listView.setOnItemClickListener(this);

		// set values
		if (savedInstanceState != null) {
			// Restored before updateColumnCount, so the saved width becomes the "old" value it
			// compares against.
			isCalculating = savedInstanceState.getBoolean("isCalculating");
			isLoading = savedInstanceState.getBoolean("isLoading");
			daysWidth = savedInstanceState.getInt("daysWidth");
		}

		updateColumnCount();

		listView.setAdapter(adapter);

		// if calculating, show progress dialog
		if (isCalculating) {
			// Called with startingWork false, so the restored isCalculating and isLoading values
			// are kept rather than reset.
			dialog = showProgressDialog(false, isLoading);
		}

	}

	protected void moveToDate(String dateString) {
		pendingDate = dateString;
		// With no adapter the method returns before clearing pendingDate, so the date is kept for
		// the delayed startup task to retry.
		if (this.adapter == null) return;
		// move to this date when possible
		int index = -1;
		int count = adapter.getCount();
		// Linear scan for the first non-special item whose dateLabel matches case-insensitively;
		// with no match the scroll position is left unchanged.
		for (int i = 0; i < count; i++) {
			Ticket item = (Ticket) adapter.getItem(i);
			if (!item.isSpecial && item.dateLabel.equalsIgnoreCase(dateString)) {
				index = i;
				break;
			}
		}
		AppLog.warn("Calculate UI", "move to date " + pendingDate + " # " + index);
		if (index >= 0) listView.setSelection(index);

		// always clear after testing
		this.pendingDate = "";
	}

	
	private void updateColumnCount() {
		int oldDaysWidth = daysWidth;
		daysWidth = AppSettings.getDisplayDays(this);

		((GridView) listView).setNumColumns(daysWidth);

		// Days are reloaded only when moving between -1 and a fixed count. For example, 7 to -1
		// reloads, but 5 to 7 only changes the column count.
		if (daysWidth == -1 || oldDaysWidth == -1) {
			if (daysWidth != oldDaysWidth) {
				// reload days when switching to or from auto-fit columns
				AppSettings.cache.loadDays(this, false, false);
			}
		}
	}

	private void resetData(boolean updateCalculated, boolean updateTickets, boolean updateLocked) {
		// The three flags choose what is reset: calculated data, tickets and locked days.
		app.calendar.CalendarHelper.updateDays(this, updateCalculated, updateTickets, updateLocked);

		refreshList(false);

		syncIfEnabled();
	}

	private void syncIfEnabled() {
		if (AppSettings.autoSync) {
			syncToCalendar(false);
		}
	}

	private void refreshList(boolean reload) {
		// refresh list!
		AppSettings.cache.loadDays(this, reload, false);

		if (this.adapter != null) this.adapter.notifyDataSetChanged(); // refresh
	}

	private void saveTicketEdit(TaskMessage task) {
		View editView = task.viewRef.get();
		String title = task.text;
		// viewRef can come back empty, and the edit is then abandoned with an error message.
		if (editView == null) {
			UiHelper.showMessage(this, R.string.error_dialog_setvalue);
			return;
		}

		boolean required = ((CompoundButton) editView.findViewById(R.id.field_ticket_required)).isChecked();
		boolean locked = ((CompoundButton) editView.findViewById(R.id.field_ticket_locked)).isChecked();
		// The selected string can be "No Ticket", which is passed to setDayType like any ticket
		// code.
		String ticket = ((Spinner) editView.findViewById(R.id.field_ticket)).getSelectedItem().toString(); // get ticket from spinner

		// If setDayType returns false, the error is shown and the refresh and sync are skipped.
		if (!app.calendar.CalendarHelper.setDayType(this, task.title, required, locked, ticket)) {
			UiHelper.showMessage(this, R.string.error_dialog_setvalue);
			return;
		}

		// The {item} placeholder is replaced with the display date carried in task.text.
		String message = ResourceStrings.getString(getResources(), R.string.msg_updated).replace("{item}", title);
		UiHelper.showMessage(this, message);

		refreshList(true);

		syncIfEnabled();
	}

	private void confirmAction(String action, String message) {
		TaskMessage callback = new TaskMessage(0, 11116, action, screenHandler);
		dialog = UiHelper.showConfirmDialog(this, ResourceStrings.getString(getResources(), R.string.dlg_confirm_action), message, callback);
	}

	protected void syncToCalendar(boolean showMessages) {
		boolean result = false;

		long calId = CalendarHelper.getCalendarId(this, true);

		// A non-positive calendar id means no phone calendar was found; the method then returns,
		// showing an error only when showMessages is true.
		if (calId <= 0) {
			if (showMessages) {
				UiHelper.showMessage(this, R.string.error_no_phone_calendar);
			}
			return;
		}
		AppLog.warn("Sync", "sync to calendar = " + calId);

		// first ensure days are loaded
		AppSettings.cache.loadDays(this, false, false);

		if (calId > 0) {
			result = true;
			// Sync replaces all existing events. Only non-special days that have a ticket name
			// get an event.
			CalendarHelper.deleteAllEvents(this);
			for (Ticket day : AppSettings.cache.days) {
				if (!day.isSpecial && day.hasTicketName()) {
					CalendarHelper.addEvent(this, calId, day);
				}
			}
		}

		if (showMessages) {
			if (result) {
				UiHelper.showMessage(this, R.string.msg_sync_finished);
			} else {
				UiHelper.showMessage(this, R.string.error_sync);
			}
		}
	}

	private AlertDialog showProgressDialog(boolean startingWork, boolean showLoad) {
		// Not forced, so any existing dialog is closed but the calculating flags stay as they are
		// unless startingWork sets them below.
		dismissDialog(false);

		if (startingWork) {
			isCalculating = true;
			isLoading = showLoad;
		}
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Starts at 1; showProgress raises the maximum as reports arrive.
		dialog.setMax(1);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					// Cancelling the dialog only sets the shared cancelled flag on the cache.
					AppSettings.cache.cancelled = true;
				} catch (Exception ex) { }
			}
		});
		if (showLoad) {
			dialog.setTitle(R.string.dlg_loading);
			dialog.setMessage(ResourceStrings.getString(getResources(), R.string.dlg_loading));
		} else {
			dialog.setTitle(R.string.dlg_calculate_title);
			dialog.setMessage(ResourceStrings.getString(getResources(), R.string.dlg_calculate_info));
		}
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}

	protected void showProgress(int current, int max, String label) {
		// Progress reports labelled with this exact string are ignored entirely.
		if (!label.equalsIgnoreCase("9999-12-31")) {
			AppLog.debug("Calculate UI", "progress " + current + "/" + max + " @ " + label);

			// show progress for dialog
			if (dialog == null || !ProgressDialog.class.isAssignableFrom(dialog.getClass())) return; // not dialog

			ProgressDialog progressDialog = (ProgressDialog) dialog;

			// update max
			if (current > 0) {
				if (current > max) max = current;
				if (progressDialog.getMax() < max) {
					progressDialog.setMax(max);
	        	}
	
	        	if (progressDialog.getProgress() < current) {
					progressDialog.setProgress(current);
					if (label.length() > 0) progressDialog.setMessage(label);
	        	}
			}
		}
	}

	protected void onImportFinished(final TaskMessage task) {
		AppLog.warn("message", "import finished");
		// The forced dismiss clears isCalculating and isLoading before the import result is shown.
		dismissDialog(true);

		refreshList(true);
		
		// display message after short delay to allow dialog dismiss
		screenHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int result = task.position;
				// only allow message to run once
				if (result == -999) return;
				task.position = -999;

				AppLog.warn("message", "start import message");
				
				// A result of 1 shows the success text with task.payload; any other value shows
				// the error text with task.extra.
				if (result == 1) {
					UiHelper.showMessage(self, ResourceStrings.getString(self, R.string.msg_import_saved) + " " + task.payload.toString());
				}
				else {
					UiHelper.showMessage(self, ResourceStrings.getString(self, R.string.error_import) + " " + task.extra.toString());
				}
				AppLog.warn("message", "finish import message");
			}
		}, 150);
		
	}

	private void dismissDialog(boolean force) {
		// always close calculate dialog
		if (force) {
			isCalculating = false;
			isLoading = false;
		}
		if (dialog != null) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception ex) { }
		}
	}

	@Override
	protected boolean interceptBack() {
        // A back press ends the purchase connection and clears mainHandler, then returns false.
        IapManager.endConnection();
        mainHandler = null;
        return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in setupList.
		outState.putInt("daysWidth", daysWidth);
		outState.putBoolean("isCalculating", this.isCalculating);
		outState.putBoolean("isLoading", this.isLoading);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppSettings.cache.adapter = null; // stop sending calcs
		// The dismissal is not forced, so isCalculating is still saved if a calculation was
		// running.
		dismissDialog(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppSettings.cache.adapter = this.adapter; // send calcs
		// The cache keeps references to this screen's adapter and activity until they are replaced
		// or cleared.
		AppSettings.cache.activity = this;

		scheduleStartupTasks();

		// refresh days
		updateColumnCount();
		refreshList(true);
		
		// ensure ad manager is up to date on screen
		updateAds();

	}

	protected synchronized void scheduleStartupTasks() {
		// The method is synchronized and guarded by scheduled, so only the first call per instance
		// posts the delayed tasks: the first-run check and pending date at 500 ms, the background
		// start task at 600 ms, and adverts at 1500 ms.
		if (scheduled) return;
		scheduled = true;

		// handle calculate startup logic after showing some content
		final ScreenCalendar screen = this;

        // startTask is built from screenHandler and code 11135 and is handed to
        // TicketHelper.runInBackground after 600 ms.
        final Runnable startTask = StringUtils.dispatchLater(screenHandler, 11135);
		screenHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TicketHelper.runInBackground(screen, startTask);
			}
		}, 600);

		screenHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    adsState = 0;
                    updateAds();
                }
            }, 1500
        );

		screenHandler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
				}
			}, 500
		);

		screenHandler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					// calculate on first start if no days are loaded
					if (firstRun) {
						firstRun = false;
						AppSettings.cache.loadDays(screen, false, false);
						if (AppSettings.cache.days.size() == 0) startCalculation();
					}

					// move to any pending date
					if (pendingDate != null && pendingDate.length() > 0) moveToDate(pendingDate);
				}
        	}, 500
        );
	}

	private void updateAds() {
		AppLog.warn("home", "update ads " + adsState);

		// The interstitial preload happens only on the first call after the startup delay; later
		// calls only refresh the advert views.
		if (adsState == 0) {
			AppLog.warn("home", "update ads - first time");
			adsState = 1;

			CloudHelper.refreshAdvertViews(this, false, false, null);

			// preload interstitial
			AdManager.preloadInterstitials(this);

		}
		else if (adsState > 0) {
			AppLog.warn("home", "update ads - second+ time");
			CloudHelper.refreshAdvertViews(this, false, false, null);
		}
	}
	
}
