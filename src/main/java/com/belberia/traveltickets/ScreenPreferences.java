/*
 * Runs the settings screen: it inflates the preference XML, keeps each summary in step with cached
 * static settings in AppSettings, CentralConfig, AppLog and ThemeHelper, and turns clicks into
 * dialogs. Each dialog gets a TaskMessage carrying a numeric code and this activity's handler.
 * When the dialog answers, handleMessage switches on that code on the UI thread to write
 * preferences, wipe or rebuild data, change theme or run a purchase. The shared-preference
 * listener is attached in onResume, removed in onPause, and copies changed keys into those static
 * fields. In-app products are read from IapManager by refreshStoreCategories into the skus map,
 * which purchase clicks and confirmations then look up by upper-cased product type.
 */
package com.belberia.traveltickets;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toolbar;

import app.ads.AdManager;
import app.ads.IapManager;
import app.ads.Sku;
import app.ui.ThemeHelper;
import app.ui.ThemeState;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for most preferences, attached in onResume, and as the listener for
 * shared-preference changes. Both callbacks feed the same static setting fields that
 * updateSummaries reads back.
 */
public class ScreenPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Settings toolbar, set as the action bar in onCreate; its navigation and menu clicks go to
     * CloseClickListener and PreferencesMenuListener.
     */
    protected Toolbar toolbar;
    /**
     * Theme snapshot handed to ThemeHelper.applyTheme in onCreate and checked by
     * applyThemeIfChanged in restartForThemeChange to decide whether a restart is needed.
     */
    protected ThemeState themeState = new ThemeState();
    /**
     * Alias for the activity, used inside anonymous classes such as the handler's Runnable and
     * each purchase entry's bind listener, where this would name the inner object.
     */
    protected ScreenPreferences self = this;

    /**
     * Dialog currently shown around the update check. It is set when the sync action is clicked
     * and by showUpdateResult, and it is dismissed and cleared when code 11133 arrives.
     */
    AlertDialog infoDialog = null;
    /**
     * Purchasable products keyed by upper-cased product type and rebuilt on every
     * refreshStoreCategories call. onPreferenceClick and code 11137 look products up here, so a
     * key that is gone after a rebuild yields a not-found or failed message.
     */
    private HashMap<String, Sku> skus = new HashMap<>();

    // Create a Handler to process messages (called on UI thread)
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the activity, so it uses the main looper; runOnUiThread
            // still makes sure views and dialogs are touched on the UI thread. Each case matches a
            // code set on a TaskMessage elsewhere in this class, and the confirm-style cases act
            // only when the dialog reports position 1.
            final TaskMessage taskMessage = (TaskMessage) msg.obj;
            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (taskMessage.code) {
                        case 11101: {
                            // Advanced key entered
                            if (taskMessage.position == 1) {
                                // Applies the key read from the input dialog opened for
                                // pref_advanced_key, then refreshes summaries so the key summary
                                // shows the key only if it now validates.
                                CloudHelper.applyAdvancedKey(ScreenPreferences.this, AppSettings.getPreferences(ScreenPreferences.this), taskMessage.label);
                                updateSummaries();
                            }
                        }
                        break;
                        case 11102: {
                            // Reset settings confirmed
                            if (taskMessage.position == 1) {
                                // The screen closes straight after the reset, so no summary is
                                // refreshed in this case.
                                AppSettings.resetPreferences(ScreenPreferences.this);
                                finish(); // Exit
                            }
                        }
                        break;
                        case 11103: {
                            // Reset data confirmed
                            if (taskMessage.position == 1) {
                                // Delete all days
                                DayDao dayDao = new DayDao(ScreenPreferences.this);
                                // Every stored day is deleted with the "ALL" selector and the DAO
                                // is closed before TicketProvider.notifyChanges runs, so anything
                                // reacting to the notice already sees the emptied data; vacuuming
                                // and calendar cleanup follow before the screen closes.
                                dayDao.deleteDays("ALL", null);
                                dayDao.close();
                                TicketProvider.notifyChanges(ScreenPreferences.this);
                                AppSettings.vacuumDatabaseIfDue(null, ScreenPreferences.this, true);
                                CalendarHelper.deleteAllEvents(ScreenPreferences.this);
                                finish(); // Exit
                            }
                        }
                        break;
                        case 11104: {
                            // Recreate data confirmed
                            if (taskMessage.position == 1) {
                                // Delete all days
                                DayDao dayDao = new DayDao(ScreenPreferences.this);
                                // Same wipe as code 11103, except that the database is also
                                // recreated and preferences are reset before the provider is
                                // notified, so the notice follows the rebuilt store and the
                                // default settings.
                                dayDao.deleteDays("ALL", null);
                                dayDao.close();
                                // Recreate database
                                DatabaseManager databaseManager = new DatabaseManager(ScreenPreferences.this);
                                databaseManager.recreate();
                                databaseManager.close();
                                // Reset preferences
                                AppSettings.resetPreferences(ScreenPreferences.this);
                                TicketProvider.notifyChanges(ScreenPreferences.this);
                                AppSettings.vacuumDatabaseIfDue(null, ScreenPreferences.this, true);
                                CalendarHelper.deleteAllEvents(ScreenPreferences.this);
                                finish(); // Exit
                            }
                        }
                        break;
                        case 11105:
                            // Reloads purchase receipts with no completion callback, unlike the
                            // call in onCreate, which reports back with code 11135.
                            CloudHelper.loadReceiptsInBackground(ScreenPreferences.this, null, true);
                            break;
                        case 11106: {
                            // Save preferences
                            SharedPreferences prefs = AppSettings.getPreferences(ScreenPreferences.this);
                            // Code 11106 is posted two seconds after a fresh onCreate; the save
                            // runs on its own thread so the UI thread does not wait for it.
                            Thread thread = new Thread(new SavePreferencesTask(ScreenPreferences.this, prefs));
                            thread.start();
                            break;
                        }
                        case 11107:
                            // Number picker closed
                            if (taskMessage.viewRef != null) {
                                // The duration picker is held only through a weak reference, so if
                                // it has been collected the chosen value is dropped. Otherwise the
                                // picker value is stored under the key in taskMessage.text, e.g.
                                // 45 under pref_event_duration_mins, and setIntPref copies it into
                                // AppSettings.eventDurationMins.
                                NumberPicker view = (NumberPicker) taskMessage.viewRef.get();
                                if (view != null) {
                                    setIntPref(taskMessage.text, view.getValue());
                                    updateSummaries();
                                }
                            }
                            break;
                        case 11108:
                            // Date format selected
                            if ((taskMessage.payload != null) && taskMessage.position >= 0) {
                                // position is the chosen row of array_date_formats and is stored
                                // as that index. payload is set to the array when the dialog
                                // opens, and a negative position leaves the format unchanged.
                                CentralConfig.dateFormat = taskMessage.position;
                                SharedPreferences.Editor editor = AppSettings.getPreferences(ScreenPreferences.this).edit();
                                editor.putInt("pref_date_format", CentralConfig.dateFormat);
                                editor.commit();
                                updateSummaries();
                            }
                            break;
                        case 11122:
                            // Display weeks selected
                            if ((taskMessage.payload != null) && taskMessage.position >= 0) {
                                // taskMessage.text holds whichever of the two keys was clicked, so
                                // one case serves portrait and landscape. The chosen row index,
                                // e.g. 2, is stored and later read back by updateSummaries as
                                // array_day_widths[2].
                                setIntPref(taskMessage.text, taskMessage.position);
                                updateSummaries();
                            }
                            break;
                        case 11123:
                            // Time picker closed
                            if (taskMessage.text.equals("pref_event_start")) {
                                if (taskMessage.viewRef != null) {
                                    TimePicker timePicker = (TimePicker) taskMessage.viewRef.get();
                                    if (timePicker != null) {
                                        int hours = timePicker.getCurrentHour();
                                        int mins = timePicker.getCurrentMinute();
                                        SharedPreferences.Editor editor = AppSettings.getPreferences(ScreenPreferences.this).edit();
                                        editor.putInt("pref_event_start_hour", hours);
                                        editor.putInt("pref_event_start_min", mins);
                                        editor.commit();
                                        AppSettings.eventStartHour = hours;
                                        AppSettings.eventStartMinute = mins;
                                        updateSummaries();
                                    }
                                }
                            }
                            break;
                        case 11124: {
                            // Clear calendar confirmed
                            if (taskMessage.position == 1) {
                                CalendarHelper.deleteAllEvents(ScreenPreferences.this);
                                UiHelper.showMessage(ScreenPreferences.this, R.string.msg_sync_finished);
                            }
                        }
                        break;
                        case 11125: {
                            // Delete calendar confirmed
                            if (taskMessage.position == 1) {
                                CalendarHelper.deleteCalendar(ScreenPreferences.this);
                                UiHelper.showMessage(ScreenPreferences.this, R.string.msg_sync_finished);
                            }
                        }
                        break;
                        case 11129: {
                            // Clears the advanced key without checking position, unlike the
                            // confirm cases, then refreshes so the key summary falls back to its
                            // info text.
                            CloudHelper.clearAdvancedKey(ScreenPreferences.this);
                            updateSummaries();
                        }
                        break;
                        case 11131: {
                            // Theme selected
                            AppLog.warn("preferences", "theme selected " + taskMessage.position + " vs " + ThemeHelper.currentTheme);
                            // The theme dialog's callback starts at position -1, so only a
                            // position of 0 or more changes the theme. onSharedPreferenceChanged
                            // does nothing for pref_main_theme, so the restartForThemeChange call
                            // below is what applies the new name.
                            if (taskMessage.position >= 0) {
                                ThemeHelper.setThemeIndex(taskMessage.position);
                                // Update preferences
                                String theme = ThemeHelper.currentThemeName;
                                SharedPreferences.Editor editor = AppSettings.getAppPreferences(ScreenPreferences.this).edit();
                                editor.putString("pref_main_theme", theme);
                                editor.commit();
                                updateSummaries();
                                // Restart main
                                restartForThemeChange();
                                String info = ResourceStrings.getString(ScreenPreferences.this, R.string.dlg_theme_changed);
                                UiHelper.showMessage(ScreenPreferences.this, info.replace("{theme}", ThemeHelper.currentThemeName));
                            }
                        }
                        break;
                        case 11133:
                            // Update check finished
                            if (infoDialog != null) {
                                AppLog.warn("debug", "Closing info dialog");
                                infoDialog.dismiss();
                                infoDialog = null;
                            }
                            runOnUiThread(new HandlePreferenceMessageTask(ScreenPreferences.this, taskMessage));
                            break;
                        case 11135:
                        case 11136: {
                            // Code 11135 arrives after the receipts requested in onCreate have
                            // loaded; both codes rebuild the product lists and then the summaries.
                            refreshStoreCategories();
                            updateSummaries();
                            break;
                        }
                        case 11137: {
                            if (taskMessage.position == 1) {
                                // Clicked confirm to purchase - must now launch the sdk method
                                String key = taskMessage.text;
                                Sku sku = skus.get(key);
                                if (sku == null) {
                                    UiHelper.showMessage(ScreenPreferences.this, R.string.iap_purchase_failed);
                                } else {
                                    AppLog.warn("iap", "start purchase " + sku.productType + "/" + sku.sku);
                                    PreferenceValueTask successTask = new PreferenceValueTask(ScreenPreferences.this, key);
                                    PreferenceMessageTask failTask = new PreferenceMessageTask(ScreenPreferences.this, key);
                                    // The device is registered before loadProduct, as in onCreate
                                    // and the purchase click, and the purchase flow gets one task
                                    // for success and one for failure.
                                    IapManager.registerDevice(AppInfo.deviceId);
                                    IapManager.loadProduct(ScreenPreferences.this, sku.sku, successTask, failTask);
                                }
                            }
                            break;
                        }
                        case 11138: {
                            // Purchase finished
                            SendSyncMessageTask syncTask = new SendSyncMessageTask(ScreenPreferences.this);
                            IapManager.registerDevice(AppInfo.deviceId);
                            TicketHelper.initConsent(ScreenPreferences.this, syncTask);
                            if (taskMessage.position == 1) {
                                CloudHelper.saveReceiptsInBackground((Context) ScreenPreferences.this);
                                UiHelper.showMessage(ScreenPreferences.this, R.string.iap_purchase_success);
                            } else
                                UiHelper.showMessage(ScreenPreferences.this, R.string.iap_purchase_failed);
                            break;
                        }
                    }
                }
            });
        }
    };

    final void refreshStoreCategories() {
        // Both store categories must exist in the inflated XML; if either is missing, nothing is
        // changed.
        PreferenceCategory iapCategory = (PreferenceCategory) findPreference("pref_cat_store_iap");
        PreferenceCategory historyCategory = (PreferenceCategory) findPreference("pref_cat_store_history");
        if (historyCategory == null || iapCategory == null)
            return;
        // Clear both categories before refilling them
        iapCategory.removeAll();
        historyCategory.removeAll();
        if (!IapManager.isReady()) {
            // Not ready - on newer apis hide both categories
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                iapCategory.getParent().removePreference(iapCategory);
                historyCategory.getParent().removePreference(historyCategory);
            }
            return;
        }

        // If ready we can list skus and purchases
        final List<Sku> skuList = IapManager.getSkus();
        List<Sku> purchases = IapManager.getPurchases();
        IapManager.getUserId();

        // One counter orders the entries across both loops, so purchases get lower order numbers
        // than offered products.
        int order = 0;
        // Show existing purchases
        int i = 0;
        for (i = 0; i < purchases.size(); i++) {
            Sku sku = purchases.get(i);
            Preference pref = new Preference(this);
            pref.setPersistent(false);
            pref.setOrder(++order);
            String title = sku.description;
            // The title falls back in steps: the purchase's own description, then the description
            // after merging in the matching listed SKU, then the raw product type. ADVERTS and
            // PROMODE get readable names, so a blank PROMODE purchase shows Pro Mode, and any
            // other type shows unchanged.
            if (StringUtils.isBlank(title)) {
                sku.mergeFrom(skuList);
                title = sku.description;
            }
            if (StringUtils.isBlank(title)) {
                title = sku.productType;
                switch (title) {
                    case "ADVERTS":
                        title = "No Adverts";
                        break;
                    case "PROMODE":
                        title = "Pro Mode";
                        break;
                }
            }
            pref.setTitle(title);
            // The summary lines are the price, the purchased title, a cancelled line for consumed
            // items and the receipt order id. trim only strips the ends, so an empty price drops
            // the leading newline.
            String summary = sku.price + "\n" + ResourceStrings.getString(this, R.string.iap_purchased) + ":" + sku.title;
            if (sku.consumed)
                summary = summary + "\n" + ResourceStrings.getString(this, R.string.iap_cancelled) + ":" + sku.label;
            summary = summary + "\n(" + ResourceStrings.getString(this, R.string.iap_receipt) + ":" + sku.orderId + ")";
            pref.setSummary(summary.trim());
            historyCategory.addPreference(pref);
        }

        // List available skus for purchase, one entry per product type
        skus.clear();
        for (i = 0; i < skuList.size(); i++) {
            Sku sku = skuList.get(i);
            // Skip consumed items
            if (sku.consumed)
                continue;
            // Skip items with missing details
            if (sku.productType.isEmpty() || sku.description.isEmpty() || sku.currencyCode.isEmpty())
                continue;
            // Only one entry per product type is offered. The key is upper-cased, so a later SKU
            // whose type differs only in case, e.g. adverts after ADVERTS, is skipped and the
            // first one listed wins; consumed SKUs and those lacking type, description or currency
            // were already dropped.
            String key = sku.productType.toUpperCase();
            if (skus.containsKey(key))
                continue;
            skus.put(key, sku);
            FramedPreference pref = new FramedPreference(this);
            // onPreferenceClick recognizes this key prefix and strips its 22 characters to get
            // back the upper-cased type.
            pref.setKey("pref_iap_purchase_now_" + key);
            pref.setPersistent(false);
            pref.setOrder(++order);
            pref.setWidgetLayoutResource(R.layout.pref_iap);
            pref.setTitle(sku.description);
            // The summary is the price followed by a bracketed note: SKUs whose isProduct is true
            // are labelled consumable, and the rest are labelled not consumable.
            pref.setSummary(new StringBuilder().append(sku.price).append("\n(").append(ResourceStrings.getString(this, sku.isProduct() ? R.string.iap_consumable : R.string.iap_not_consumable)).append(")").toString());
            // The bind listener captures pref and sku and does not touch the preference value. It
            // only restyles the widget frame, and it returns true whenever it runs.
            pref.bindListener = new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Update the widget to reflect the enabled state
                    View v = pref.widgetFrame;
                    if (v != null) {
                        View rightView = v.findViewById(R.id.pref_iap_price_right);
                        if (rightView != null && rightView instanceof TextView) {
                            TextView price = (TextView) rightView;
                            // Enabled entries show the currency code in the right-hand price view.
                            // Disabled ones show a purchased label if the type is entitled, or the
                            // pro-mode label otherwise, in the theme text colour with grey as
                            // fallback, and the left icon is hidden.
                            price.setText(sku.currencyCode);
                            if (!pref.isEnabled()) {
                                // Purchased, or disabled by pro mode
                                if (IapManager.hasEntitlement(sku.productType))
                                    price.setText(ResourceStrings.getString(self, R.string.iap_purchased_name));
                                else
                                    price.setText(ResourceStrings.getString(self, R.string.iap_purchased_pro_mode_name));
                                price.setTextColor(ThemeHelper.getThemeColor(self, android.R.attr.textColor, Color.GRAY));
                                // Hide currency symbol
                                View leftView = v.findViewById(R.id.pref_iap_price_icon);
                                if (leftView != null)
                                    leftView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Hide if not enabled
                            if (!pref.isEnabled())
                                v.setVisibility(View.INVISIBLE);
                        }
                    }
                    return (true);
                }
            };
            // A valid advanced key disables every entry; otherwise only non-product SKUs that are
            // already entitled are disabled. Only enabled entries get this activity as click
            // listener, so disabled ones never reach the purchase branch of onPreferenceClick.
            if (CentralConfig.isKeyValid())
                pref.setEnabled(false);
            else if (!sku.isProduct() && IapManager.hasEntitlement(key)) {
                // Consumable are always purchasable, otherwise check ownership
                pref.setEnabled(false);
            } else
                pref.setOnPreferenceClickListener(this);
            iapCategory.addPreference(pref);
        }
    }

    // Refresh
    private void updateSummaries() {
        // Reads the cached static settings, not the preference store, so callers must update those
        // fields first, as setIntPref and the handler cases do. A key missing from the XML is
        // skipped.
        Preference pref;
        pref = findPreference("pref_advanced_key");
        if (pref != null) {
            String value = CentralConfig.advancedKey;
            // An invalid key is shown as empty, so the summary falls back to the info text instead
            // of the stored value.
            if (!CentralConfig.isKeyValid())
                value = "";
            pref.setSummary(value.length() == 0 ? ResourceStrings.getString(this, R.string.pref_advanced_key_info) : value);
        }
        pref = findPreference("pref_log_to_file");
        if (pref != null)
            ((SwitchPreference) pref).setChecked(AppLog.verbose);
        pref = findPreference("pref_date_format");
        if (pref != null) {
            String[] array = ResourceStrings.getStringArray(this, R.array.array_date_formats);
            // Stored int settings are used directly as indexes into their string arrays:
            // dateFormat 1 shows the second entry, and an empty entry shows not_defined.
            String value = array[CentralConfig.dateFormat];
            pref.setSummary(value.length() == 0 ? ResourceStrings.getString(this, R.string.not_defined) : value);
        }
        pref = findPreference("pref_display_weeks");
        if (pref != null) {
            String[] array = ResourceStrings.getStringArray(this, R.array.array_day_widths);
            String value = array[AppSettings.displayWeeks];
            pref.setSummary(value.length() == 0 ? ResourceStrings.getString(this, R.string.not_defined) : value);
        }
        pref = findPreference("pref_display_weeks_land");
        if (pref != null) {
            String[] array = ResourceStrings.getStringArray(this, R.array.array_day_widths);
            String value = array[AppSettings.displayWeeksLand];
            pref.setSummary(value.length() == 0 ? ResourceStrings.getString(this, R.string.not_defined) : value);
        }
        pref = findPreference("pref_event_start");
        if (pref != null) {
            // %02d pads to two digits, so a start time of 7 h 5 min fills the {hours} and {mins}
            // placeholders with 07 and 05.
            pref.setSummary(ResourceStrings.getString(this, R.string.pref_event_start_info)
                    .replace("{hours}", String.format("%02d", AppSettings.eventStartHour))
                    .replace("{mins}", String.format("%02d", AppSettings.eventStartMinute)));
        }
        pref = findPreference("pref_event_duration_mins");
        if (pref != null) {
            pref.setSummary(ResourceStrings.getString(this, R.string.pref_event_duration_mins_info)
                    .replace("{mins}", "" + AppSettings.eventDurationMins));
        }
        pref = findPreference("pref_main_theme");
        if (pref != null) {
            String theme = ThemeHelper.currentThemeName;
            // When no theme name is set, the summary names the first entry of themeNames.
            if (theme.length() == 0)
                theme = ThemeHelper.themeNames[0];
            pref.setSummary(ResourceStrings.getString(this, R.string.pref_theme_main_info).replace("{theme}", theme));
        }
        pref = findPreference("pref_gdpr_consent");
        if (pref != null) {
            String adTag = AdManager.adTag;
            // With a non-empty ad tag, the summary shows the tag and the recorded consent answer
            // on a new line; with no tag, it shows the consent question instead.
            if (adTag.length() > 0) {
                pref.setSummary(AdManager.gdprConsent
                        ? "\n" + adTag + ": " + ResourceStrings.getString(this, R.string.btn_gdpr_consent_yes)
                        : "\n" + adTag + ": " + ResourceStrings.getString(this, R.string.btn_gdpr_consent_no)
                );
            } else
                pref.setSummary(ResourceStrings.getString(this, R.string.dlg_gdpr_consent_question));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied and any saved state is chosen before super.onCreate, because
        // super.onCreate receives that bundle.
        ThemeHelper.applyTheme(this, themeState);
        // Restore state passed on a theme restart
        Intent intent = getIntent();
        // A restart can carry saved state in the theme_bundle_key extra; that bundle is used only
        // when the system supplied no saved state.
        if (savedInstanceState == null && intent.hasExtra("theme_bundle_key"))
            savedInstanceState = intent.getBundleExtra("theme_bundle_key");
        super.onCreate(savedInstanceState);

        IapManager.registerDevice(AppInfo.deviceId);
        // Receipts load in the background and report back with code 11135, which rebuilds the
        // store lists; the refreshStoreCategories call further down shows what IapManager knows at
        // this point.
        CloudHelper.loadReceiptsInBackground(this, StringUtils.dispatchLater(handler, 11135), true);
        TicketHelper.initConsent(this, null);

        setContentView(R.layout.preferences);
        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setActionBar(toolbar);
        toolbar.setElevation(0);
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
        toolbar.setOnMenuItemClickListener(new PreferencesMenuListener(this));
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        addPreferencesFromResource(R.xml.preferences);

        // Writes a settings file from AppSettings' preferences, named after this screen's own
        // preference store.
        CentralConfig.saveSettingsFile(this, AppSettings.getPreferences(this), getPreferenceManager().getSharedPreferencesName());

        refreshStoreCategories();

        updateSummaries();

        // Keep screen on
        if (CentralConfig.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // For a new instance, post a delayed message
        MapHolder dataHolder = (MapHolder) getLastNonConfigurationInstance();
        // A retained MapHolder exists only when this instance replaces one that returned it from
        // onRetainNonConfigurationInstance. The delayed save, code 11106 after two seconds, is
        // therefore scheduled on a fresh launch but not on a rotation.
        if (dataHolder == null) {
            Message msg = new Message();
            msg.obj = new TaskMessage(0, 11106, "", handler);
            handler.sendMessageDelayed(msg, 2000);
        }
        ThemeHelper.clearSavedState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove watcher
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // The change listener is attached only between onResume and onPause, so changes made while
        // paused are not copied. setIntPref calls onSharedPreferenceChanged itself, so its writes
        // are copied either way.
        super.onPause();
        // Remove watcher
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Branches on the preference key, and most branches open a dialog whose TaskMessage code
        // selects the handler case that acts on the answer. Every path, including unknown keys and
        // the purchase branch, returns true, which marks the click as handled.
        String key = preference.getKey();
        // Return to given screen
        if (key.startsWith("pref_back_screen_")) {
            ThemeHelper.restartActivity(this, null);
            return (true);
        }
        if (key.equals("pref_main_theme")) {
            // -1 is both the callback's starting position and the preselected row, so the handler
            // changes nothing unless the position ends up 0 or more.
            TaskMessage callback = new TaskMessage(0, 11131, "", handler);
            callback.position = -1;
            UiHelper.showSingleChoiceDialog(this
                    , ResourceStrings.getString(this, R.string.dlg_theme_title)
                    , ThemeHelper.themeNames
                    , -1
                    , callback
            );
            return (true);
        }
        if (key.equals("pref_action_sync_central")) {
            // The progress dialog is kept in infoDialog so the 11133 case can dismiss it, and the
            // refresh runs on a new thread.
            infoDialog = UiHelper.createAlertDialog(this
                    , ResourceStrings.getString(this, R.string.dlg_check_updates_title)
                    , ResourceStrings.getString(this, R.string.dlg_check_updates_msg)
                    , 0, null, null, null, null, null, null);
            new Thread(new RefreshPreferencesTask(this)).start();
            return (true);
        }
        if (key.equals("pref_date_format")) {
            // Select array
            final String[] array = ResourceStrings.getStringArray(this, R.array.array_date_formats);
            int format = CentralConfig.dateFormat;
            TaskMessage callback = new TaskMessage(0, 11108, "", handler);
            // payload carries the array that the 11108 case requires, and the current format is
            // preselected.
            callback.payload = array;
            UiHelper.showSingleChoiceDialog(this
                    , ResourceStrings.getString(this, R.string.dlg_pref_select_date_format)
                    , array
                    , format
                    , callback
            );
            return (true);
        }
        if (key.equals("pref_log_to_file")) {
            // Preference.performClick runs the switch's own toggle before this listener, so the
            // new checked state is copied to AppLog.verbose.
            AppLog.verbose = ((SwitchPreference) preference).isChecked();
            updateSummaries();
            return (true);
        }
        if (key.equals("pref_advanced_key")) {
            // Unlike the other callbacks, this one starts at position 1, the only position the
            // 11101 case acts on; the current key is passed in the message.
            TaskMessage taskMessage = new TaskMessage(1, 11101
                    , CentralConfig.advancedKey
                    , handler);
            taskMessage.position = 1;
            UiHelper.showInputDialog(this, 0, true
                    , ResourceStrings.getString(this, R.string.pref_advanced_key_title)
                    , ResourceStrings.getString(this, R.string.pref_advanced_key_msg)
                    , taskMessage);
            return (true);
        }
        if (key.equals("pref_privacy_policy")) {
            CloudHelper.showPrivacyPolicy(this);
            return (true);
        }
        if (key.equals("pref_gdpr_consent")) {
            TicketHelper.showConsentDialog(this, handler, true, false);
            return (true);
        }
        if (key.equals("pref_action_reset_settings")) {
            // Reset settings, reset data, recreate data and both calendar actions follow one
            // pattern: a confirm dialog whose TaskMessage code names the handler case that does
            // the work.
            UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_action_reset_settings_title)
                    , ResourceStrings.getString(this, R.string.pref_action_reset_settings_confirm)
                    , new TaskMessage(0, 11102, "", handler));
            return (true);
        }
        if (key.equals("pref_action_reset_data")) {
            UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_action_reset_data_title)
                    , ResourceStrings.getString(this, R.string.pref_action_reset_data_confirm)
                    , new TaskMessage(0, 11103, "", handler));
            return (true);
        }
        if (key.equals("pref_action_recreate_data")) {
            UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_action_recreate_data_title)
                    , ResourceStrings.getString(this, R.string.pref_action_recreate_data_confirm)
                    , new TaskMessage(0, 11104, "", handler));
            return (true);
        }
        if (key.equals("pref_action_clear_calendar")) {
            UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_action_clear_calendar_title)
            , ResourceStrings.getString(this, R.string.pref_action_clear_calendar_confirm)
            , new TaskMessage(0, 11124, "", handler));
            return (true);
        }
        if (key.equals("pref_action_delete_calendar")) {
            UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_action_delete_calendar_title)
            , ResourceStrings.getString(this, R.string.pref_action_delete_calendar_confirm)
            , new TaskMessage(0, 11125, "", handler));
        return (true);
        }
        if (key.equals("pref_display_weeks") || key.equals("pref_display_weeks_land")) {
            // Select array
            final String[] array = ResourceStrings.getStringArray(this, R.array.array_day_widths);
            // Each orientation preselects its own stored index, and the key travels in the message
            // text so the 11122 case knows which one to write.
            int weeks = AppSettings.displayWeeks;
            if (key.equals("pref_display_weeks_land")) {
                weeks = AppSettings.displayWeeksLand;
            }
            TaskMessage callback = new TaskMessage(0, 11122, key, handler);
            callback.payload = array;
            UiHelper.showSingleChoiceDialog(this
                    , ResourceStrings.getString(this, R.string.dlg_pref_select_display_weeks)
                    , array
                    , weeks
                    , callback
            );
            return (true);
        }
        if (key.equals("pref_event_start")) {
            String title = ResourceStrings.getString(this, R.string.pref_event_start);
            int hours = AppSettings.eventStartHour;
            int mins = AppSettings.eventStartMinute;
            // The picker runs in 24-hour mode and starts at the cached start time; the 11123 case
            // reads the picker back through the weak reference stored below.
            View view = getLayoutInflater().inflate(R.layout.custom_timepicker, null);
            TimePicker timePicker = (TimePicker) view;
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(mins);
            TaskMessage taskMessage = new TaskMessage(1, 11123, key, handler);
            // Keep only a weak reference to the picker
            taskMessage.viewRef = new WeakReference<View>(view);
            taskMessage.text = key;
            UiHelper.showViewDialog(this, title, null, taskMessage, timePicker);
            return (true);
        }
        if (key.equals("pref_event_duration_mins")) {
            String title = ResourceStrings.getString(this, R.string.pref_event_duration_mins);
            int mins = AppSettings.eventDurationMins;
            NumberPicker view = new NumberPicker(this);
            // The duration range is 1 to 60 minutes, starting from the cached duration; the 11107
            // case writes the value back when the dialog closes.
            view.setMinValue(1);
            view.setMaxValue(60);
            view.setValue(mins);
            TaskMessage taskMessage = new TaskMessage(1, 11107, key, handler);
            taskMessage.position = 60;
            taskMessage.viewRef = new WeakReference<View>(view);
            taskMessage.text = key;
            UiHelper.showViewDialog(this, title, null, taskMessage, view);
            return (true);
        }
        if (key.equals("pref_email_dev")) {
            CloudHelper.showDeveloperEmail(this);
            return (true);
        }
        // Reset dialogs
        if (key.equals("pref_reset_dialogs")) {
            // Zeroes each stored do-not-ask flag so those prompts can show again, and sets the two
            // message-displayed settings to fixed values.
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_backups", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_export", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_import", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_import_images", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_select_image", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_internal", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_saf_sd", 0);
            CentralConfig.saveIntPref(this, "pref_not_ask_adverts_iap", 0);
            CentralConfig.saveIntPref(this, "pref_new_version_msg_displayed", 1);
            CentralConfig.saveIntPref(this, "pref_info_msg_displayed", 2);
            UiHelper.showMessage(this, ResourceStrings.getString(this, R.string.dlg_dialogs_reset));
            return (true);
        }
        // IAP purchases
        if (key.startsWith("pref_iap_purchase_now_")) {
            // Strips the 22-character pref_iap_purchase_now_ prefix, so
            // pref_iap_purchase_now_ADVERTS gives ADVERTS, which is the key into skus.
            String skuKey = key.substring(22);
            IapManager.registerDevice(AppInfo.deviceId);
            // A valid advanced key blocks purchases. Otherwise a listed SKU opens a confirm dialog
            // showing description, currency code and price, and its 11137 callback starts the
            // purchase.
            if (CentralConfig.isKeyValid()) {
                UiHelper.showMessage(this, R.string.iap_purchase_already_pro);
            } else {
                Sku sku = skus.get(skuKey);
                if (sku == null) {
                    UiHelper.showMessage(this, R.string.iap_purchase_not_found);
                } else {
                    // Create message task for dialog
                    TaskMessage taskMessage = new TaskMessage(0, 11137, skuKey, handler);
                    // Show confirm dialog
                    String info = sku.description;
                    info = info + "\n\n" + ResourceStrings.getString(this, R.string.iap_cost) + ": " + sku.currencyCode;
                    info = info + "\n\n" + sku.price;
                    UiHelper.showConfirmDialog(this, ResourceStrings.getString(this, R.string.pref_iap_confirm), info, taskMessage);
                }
            }
        }
        return (true);
    }

    @Override
    protected void onResume() {
        // The change listener is registered again on every resume, which pairs with its removal in
        // onPause.
        super.onResume();
        // Set watcher
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Attaches this activity as click listener to each fixed key and skips keys missing from
        // the XML; store entries get their listener in refreshStoreCategories instead.
        Preference prefs;
        if ((prefs = findPreference("pref_back_screen_1")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_back_screen_2")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_back_screen_3")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_back_screen_4")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_back_screen_5")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_main_theme")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_reset_settings")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_reset_data")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_recreate_data")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_log_to_file")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_advanced_key")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_date_format")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_display_weeks")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_display_weeks_land")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_event_start")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_event_duration_mins")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_delete_calendar")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_clear_calendar")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_privacy_policy")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_gdpr_consent")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_action_sync_central")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_email_dev")) != null)
            prefs.setOnPreferenceClickListener(this);
        if ((prefs = findPreference("pref_reset_dialogs")) != null)
            prefs.setOnPreferenceClickListener(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onCreate only checks whether a holder was retained, which is how it skips the delayed
        // save when recreated; restartForThemeChange passes this value on as well.
        try {
            return (new MapHolder());
        } catch (Exception ex) {
            AppLog.info("InstanceData", ex.getMessage());
        }
        return (null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Copies a changed key into its static field, using the default shown when the key is
        // absent: pref_event_duration_mins falls back to 30 and pref_event_all_day to true.
        // Keep-screen-on also sets or clears the window flag at once.
        if (key.equals("pref_keep_screen_on")) {
            CentralConfig.keepScreenOn = sharedPrefs.getBoolean("pref_keep_screen_on", false);
            if (CentralConfig.keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (key.equals("pref_main_theme")) {
            // Theme is applied from the theme dialog
        } else if (key.equals("pref_date_format")) {
            CentralConfig.dateFormat = sharedPrefs.getInt("pref_date_format", 0);
        } else if (key.equals("pref_start_monday")) {
            AppSettings.startMonday = sharedPrefs.getBoolean("pref_start_monday", false);
        } else if (key.equals("pref_display_weeks")) {
            AppSettings.displayWeeks = sharedPrefs.getInt("pref_display_weeks", 0);
        } else if (key.equals("pref_display_weeks_land")) {
            AppSettings.displayWeeksLand = sharedPrefs.getInt("pref_display_weeks_land", 0);
        } else if (key.equals("pref_event_all_day")) {
            AppSettings.allDayEvents = sharedPrefs.getBoolean("pref_event_all_day", true);
        } else if (key.equals("pref_event_duration_mins")) {
            AppSettings.eventDurationMins = sharedPrefs.getInt("pref_event_duration_mins", 30);
        } else if (key.equals("pref_auto_sync")) {
            AppSettings.autoSync = sharedPrefs.getBoolean("pref_auto_sync", false);
        } else if (key.equals("pref_advanced_key")) {
            // A changed advanced key also reloads pref_v into CentralConfig.prefVersion before the
            // summaries are refreshed.
            CentralConfig.advancedKey = sharedPrefs.getString("pref_advanced_key", "");
            CentralConfig.prefVersion = sharedPrefs.getString("pref_v", "");
            updateSummaries();
        } else if (key.equals("pref_log_to_file")) {
            AppLog.verbose = sharedPrefs.getBoolean("pref_log_to_file", false);
            updateSummaries();
        } else if (key.equals("pref_sync_date")
                || key.equals("pref_event_start_hour")
                || key.equals("pref_event_start_min")
                || key.equals("pref_gdpr_consent")
                || key.equals("pref_privacy_policy")
                || key.equals("pref_email_dev")
        )
            ;
        else {
            // The event start keys in the empty branch above are copied to their statics by the
            // 11123 case, and the other listed keys are passed over too; any other key is only
            // logged.
            AppLog.debug("Preferences", "Unknown pref: " + key);
        }
    }

    // Restart if theme changed
    private void restartForThemeChange() {
        // Compares the selected theme with themeState. If it changed, the current state is saved
        // into a bundle, the theme is applied, and the activity restarts with that bundle and a
        // retained holder; otherwise it only logs.
        if (ThemeHelper.applyThemeIfChanged(this, themeState)) {
            Bundle bundle = new Bundle();
            onSaveInstanceState(bundle);
            AppLog.warn("Preferences", "restart for theme");
            ThemeHelper.applyTheme(this, themeState);
            ThemeHelper.restartWithState(this, bundle, onRetainNonConfigurationInstance());
        } else {
            AppLog.warn("Preferences", "NOT restart for theme " + themeState.theme + " vs " + ThemeHelper.currentTheme);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI Helpers
    ///////////////////////////////////////////////////////////////////////////

    // Update value in prefs
    private void setIntPref(String key, int value) {
        // Null or empty keys are ignored. commit writes synchronously, and the key is then passed
        // to onSharedPreferenceChanged directly so its static field is current before
        // updateSummaries runs, e.g. pref_display_weeks_land 3 sets AppSettings.displayWeeksLand
        // to 3.
        if (key == null || key.length() == 0)
            return;
        SharedPreferences prefs = AppSettings.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        // Refresh data
        onSharedPreferenceChanged(prefs, key);
    }

    // Check for central data updates and post the result to the handler
    void checkForUpdates() {
        // The result text is "1" if updateAds returned true, an empty string if it returned false,
        // and null if it threw, with the exception message in subtitle. It is sent with code
        // 11133, whose case closes infoDialog on the UI thread.
        String error = null;
        String result;
        try {
            result = CloudHelper.updateAds(this, AppSettings.getAppPreferences(this)) ? "1" : "";
        } catch (Exception ex) {
            error = ex.getMessage();
            result = null;
        }
        TaskMessage taskMessage = new TaskMessage(0, 11133, result, handler);
        taskMessage.subtitle = error;
        taskMessage.dispatch();
    }

    // Show the outcome of the update check
    void showUpdateResult(String error) {
        // A non-null error is appended to the failure text. Otherwise the about dialog is kept in
        // infoDialog, so a later 11133 closes it, and the store lists are rebuilt.
        if (error != null) {
            UiHelper.showMessage(this, ResourceStrings.getString(this, R.string.dlg_check_updates_failed) + error);
        } else {
            infoDialog = TicketHelper.showAboutDialog(this);
            refreshStoreCategories();
        }
    }

}
