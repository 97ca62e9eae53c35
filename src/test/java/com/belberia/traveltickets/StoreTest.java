/*
 * Robolectric tests of the store section of the Options screen. Each test sets the installing
 * store's package name, opens the calendar, captures the Options intent from its drawer and builds
 * ScreenPreferences from it, so openStore must run before advertsShownBack uses calendar and
 * options. A purchase goes through buy, which taps a product entry and confirms its dialog, while
 * BillingClient.setPaidForTest decides beforehand which products the test counts as paid. The
 * outcome is read from the toast, IapManager and CentralConfig, the history category, the saved
 * app preference, and the calendar's advert view once the result is handed back.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ads.IapManager;
import app.ads.Sku;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.evvinia.lib.centraldata.CentralConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The store in Options: products of the configuration, purchases through the billing stand-ins, what they unlock. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The calendar that openStore opened, so the result can be handed back to it.
	 */
	private ScreenCalendar calendar;
	/**
	 * The Options intent the calendar started; it is reused when the result is delivered.
	 */
	private Intent options;

	/** The app as installed by the store given: Android reports that store as its installer. */
	private static void installFrom(String installer) {
		Application app = RuntimeEnvironment.getApplication();
		// com.amazon.venezia and com.android.vending are the installer package names of the Amazon
		// Appstore and Google Play.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
	}

	/** Installed by the store given, a first start, then Options from the calendar's drawer. */
	private ScreenPreferences openStore(String installer) {
		installFrom(installer);
		calendar = AppLauncher.openCalendar();
		calendar.onDrawerItemSelected(new RoboMenuItem(R.id.menu_options));
		// The drawer only records the start, so the intent is taken from the shadow and used to
		// build the screen with the same extras.
		options = shadowOf(calendar).getNextStartedActivity();
		ScreenPreferences screen = Robolectric.buildActivity(ScreenPreferences.class, options).setup().get();
		AppLauncher.settle();
		return screen;
	}

	/** Taps the product's store entry and confirms; returns the confirm dialog's text. */
	private static String buy(ScreenPreferences screen, String type) {
		// The entry key joins a fixed prefix and the product type, for example
		// pref_iap_purchase_now_ADVERTS.
		screen.onPreferenceClick(screen.findPreference("pref_iap_purchase_now_" + type));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the positive click closes the dialog.
		String text = shadowOf(confirm).getMessage().toString();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppLauncher.settle();
		return text;
	}

	/** Each entry of a store category: title, summary and whether it can be tapped. */
	private static List<String> entries(ScreenPreferences screen, String category) {
		PreferenceCategory group = (PreferenceCategory) screen.findPreference(category);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference entry = group.getPreference(i);
			// Each entry is formatted as "title | summary" with " | off" added for a disabled
			// entry, for example "traveltickets.promode | traveltickets.promode\n(one-time
			// purchase)".
			list.add(entry.getTitle() + " | " + entry.getSummary() + (entry.isEnabled() ? "" : " | off"));
		}
		return list;
	}

	/** What the store row of a product type shows on its right: the price, or what holds the product. */
	private static String label(ScreenPreferences screen, String type) {
		ListView list = screen.getListView();
		// Rows are matched by preference key, and each row's view is built anew from the adapter.
		// Null means that no row has the key.
		for (int i = 0; i < list.getCount(); i++)
			if (("pref_iap_purchase_now_" + type).equals(((Preference) list.getItemAtPosition(i)).getKey()))
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pref_iap_price_right)).getText().toString();
		return null;
	}

	/** The user goes back from Options to the calendar: whether the calendar shows its adverts. */
	private boolean advertsShownBack(ScreenPreferences screen) {
		screen.finish();
		// The result is handed to the calendar by hand, with the captured intent and the code the
		// finished screen set, so the calendar reacts as it would on returning from Options.
		shadowOf(calendar).receiveResult(options, shadowOf(screen).getResultCode(), null);
		return calendar.findViewById(R.id.adverts).getVisibility() == View.VISIBLE;
	}

	@Test
	public void anUnpaidPurchaseThroughTheStoreShowsTheFailureAndUnlocksNothing() {
		ScreenPreferences screen = openStore("com.amazon.venezia");
		// the products the configuration maps for Amazon, with the title and price the store reports
		assertEquals(Arrays.asList("traveltickets.adverts | traveltickets.adverts\n(one-time purchase)",
				"traveltickets.promode | traveltickets.promode\n(one-time purchase)",
				"traveltickets.cloud.c0500 | traveltickets.cloud.c0500\n(can be bought again)",
				"traveltickets.cloud.c1000 | traveltickets.cloud.c1000\n(can be bought again)"), entries(screen, "pref_cat_store_iap"));
		// paid at Google Play, but the app came from Amazon: Amazon's answer counts
		BillingClient.setPaidForTest("traveltickets.adverts");

		// The confirm text gives the product twice with its cost, here 1.00.
		assertEquals("traveltickets.adverts\n\nCost: 1.00\n\ntraveltickets.adverts", buy(screen, "ADVERTS"));
		assertEquals("The purchase did not complete", ShadowToast.getTextOfLatestToast());
		// A refused purchase grants neither access nor the adverts entitlement.
		assertFalse(CentralConfig.hasAccess() || IapManager.hasEntitlement("ADVERTS"));
		assertEquals(0, entries(screen, "pref_cat_store_history").size());
		assertEquals("", AppSettings.getAppPreferences(screen).getString("pref_i_p_s_v", ""));
		// The row still shows the price, so the product can still be bought.
		assertEquals("1.00", label(screen, "ADVERTS"));
		// With nothing unlocked, the calendar keeps its adverts.
		assertTrue(advertsShownBack(screen));
	}

	@Test
	public void aPurchasePaidByTheTestIsListedSavedAndUnlocksProMode() {
		ScreenPreferences screen = openStore("com.android.vending");
		BillingClient.setPaidForTest("traveltickets.promode");
		// Cleared here so the wait at the end sees the value this purchase sets, not one left from
		// before.
		IapManager.pending = false;

		buy(screen, "PROMODE");
		assertEquals("Thank you for your purchase", ShadowToast.getTextOfLatestToast());
		assertTrue(CentralConfig.isKeyValid() && CentralConfig.hasAccess());
		List<String> history = entries(screen, "pref_cat_store_history");
		assertEquals(1, history.size());
		// The history entry holds the purchase time and the receipt token of the product.
		assertTrue(history.get(0), history.get(0).matches("traveltickets.promode \\| traveltickets.promode\n"
				+ "Purchased:\\d{4}-\\d\\d-\\d\\d [\\d:]{8}\n\\(Receipt:token.traveltickets.promode\\)"));
		// pro mode includes every other product: no entry can be bought any more
		assertEquals(Arrays.asList("Bought", "Included", "Included"), Arrays.asList(label(screen, "PROMODE"), label(screen, "ADVERTS"), label(screen, "C0500")));
		// kept on the device and accepted by the maker's server
		assertFalse(AppSettings.getAppPreferences(screen).getString("pref_i_p_s_v", "").isEmpty());
		// The wait ends once pending is set again after the purchase.
		AppLauncher.settleUntil(() -> IapManager.pending);
		assertTrue(IapManager.pending);
		// Pro mode hides the calendar's adverts.
		assertFalse(advertsShownBack(screen));
	}

	@Test
	public void entitlementsAndCreditsCountOnlyValidReceiptsOfTheirType() {
		installFrom("com.android.vending");
		AppLauncher.openCalendar();
		// The products are marked paid after the first start, so only a later start can find them.
		for (String sku : new String[] { "traveltickets.adverts", "traveltickets.cloud.c0500", "traveltickets.cloud.c1000" })
			BillingClient.setPaidForTest(sku);
		// bought elsewhere: a later start gets them from the store
		AppLauncher.launch();
		// The wait ends when all three receipts have been read back from the store.
		AppLauncher.settleUntil(() -> IapManager.getPurchases().size() == 3);
		List<Sku> receipts = IapManager.getPurchases();
		assertEquals(3, receipts.size());
		// C#### is met by either credit pack.
		assertTrue(IapManager.hasEntitlement("ADVERTS") && IapManager.hasEntitlement("C####"));
		assertFalse(IapManager.hasEntitlement("PROMODE") || CentralConfig.isKeyValid());
		// With both packs valid getCredits(2) is 1500; with only C0500 left it falls to 500 below,
		// so the packs add 500 and 1000.
		assertEquals(Arrays.asList(1, 1500, 0), Arrays.asList(IapManager.getCredits(1), IapManager.getCredits(2), IapManager.getCredits(3)));

		// a cancelled receipt no longer counts
		for (Sku receipt : receipts) receipt.consumed = !receipt.productType.equals("C0500");
		// Only C0500 is left unconsumed, so the adverts entitlement and access are gone.
		assertFalse(IapManager.hasEntitlement("ADVERTS") || CentralConfig.hasAccess());
		assertTrue(IapManager.hasEntitlement("C####"));
		assertEquals(Arrays.asList(0, 500), Arrays.asList(IapManager.getCredits(1), IapManager.getCredits(2)));
		for (Sku receipt : receipts) receipt.consumed = true;
		// With every receipt consumed, no pack meets C####, and the credits drop to 0.
		assertFalse(IapManager.hasEntitlement("C####"));
		assertEquals(0, IapManager.getCredits(2));
	}
}
