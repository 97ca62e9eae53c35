/*
 * Robolectric tests that bring the app up through AppLauncher's first start to the calendar
 * screen, then check the advert holder, the dialogs and AdManager's decisions. banner() finds the
 * shown AdLayout in the holder. configure() serves a new configuration from its own MakerServer
 * and pulls it in with CloudHelper.updateAds before the test moves the clock. Timed refreshes are
 * driven by idling the main looper 60 seconds at a time, while interstitial idle delays need real
 * sleeps. Each test that starts a server stops it at the end.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdManager;
import backend.standin.MakerServer;
import com.amazon.device.ads.AdLayout;
import com.android.billingclient.api.BillingClient;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.centraldata.ServerUrls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Adverts: the banner in each screen's advert holder, the provider fallback, interstitials, the no-adverts prompt. */
@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

	/** The banner the user sees in the screen's advert holder, or null. */
	static View banner(Activity screen) {
		// Only a child that is an AdLayout and is shown counts, so a hidden banner, or a holder
		// showing only the prompt, gives null.
		ViewGroup holder = screen.findViewById(R.id.advert_holder);
		for (int i = 0; i < holder.getChildCount(); i++)
			if (holder.getChildAt(i) instanceof AdLayout && holder.getChildAt(i).isShown()) return holder.getChildAt(i);
		return null;
	}

	/** The maker's server serves these sections as a newer configuration, and the app fetches it as at a start. */
	static MakerServer configure(Activity screen, String sections) throws Exception {
		// The configuration body goes to a temporary file; deleteOnExit removes it when the JVM
		// ends, not when the test ends.
		File file = File.createTempFile("ads", ".txt");
		file.deleteOnExit();
		// Sections are passed space-separated and every space becomes a line break, so each
		// section gets its own line after the ::V:V:9 header; a section value must therefore hold
		// no space. BackendTest shows the ::V:V number is the configuration version, and 9 is
		// above the launch file's 3, so updateAds sees this as newer.
		Files.write(file.toPath(), ("::V:V:9 " + sections).replace(" ", "\n").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server take any free port; url() then gives the address to call.
		MakerServer server = MakerServer.start(0, file.getPath());
		// MAIN_URLS is static, so CloudHelper keeps calling this server until launch() repoints it
		// in the next test.
		ServerUrls.MAIN_URLS[0] = server.url();
		// The test stops here if updateAds reports false, before any advert state is checked.
		assertTrue(CloudHelper.updateAds(screen, AppSettings.getAppPreferences(screen)));
		return server;
	}

	/**
	 * newProcess must come first: it clears the billing client's paid SKUs, so a purchase set
	 * after it survives into the launch. The installer name is the Play Store's package.
	 */
	static void installedFromPlay(boolean noAdvertsPaid) {
		AppLauncher.newProcess();
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
		if (noAdvertsPaid) BillingClient.setPaidForTest("traveltickets.adverts");
	}

	@Test
	public void theConfiguredBannerShowsOnTheCalendarAndTheTimedRefreshReloadsIt() {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		// The launch configuration already lists an AA display entry, so this test gets a banner
		// without configure().
		assertTrue(CentralConfig.getAdIds(calendar).contains("::D:D:AA##"));
		View banner = banner(calendar);
		assertNotNull(banner);
		assertFalse(calendar.findViewById(R.id.advert_prompt).isShown());

		// Moving the looper clock 60 seconds runs the timed refresh; assertNotSame checks by
		// identity that a new AdLayout replaced the old one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNotSame(banner, banner(calendar));
		assertNotNull(banner(calendar));
	}

	@Test
	public void whileANoAdvertsPurchaseIsHeldTheAdvertsAndThePromptAreHidden() {
		installedFromPlay(true);
		ScreenCalendar calendar = AppLauncher.openCalendar();
		// With the purchase held, the whole adverts container is GONE, not only emptied of its
		// banner.
		assertTrue(CentralConfig.hasAccess());
		assertNull(banner(calendar));
		assertEquals(View.GONE, calendar.findViewById(R.id.adverts).getVisibility());
	}

	@Test
	public void aProviderWithNoBannerOrWhoseLoadFailsHandsOnToTheNextOne() throws Exception {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		// Display providers are tried in the order listed here: ADMOB, then AA, then INMOBI.
		MakerServer server = configure(calendar, "::D:D:ADMOB##admob-id##traveltickets ::D:D:AA##aa-key##traveltickets ::D:D:INMOBI##inmobi-id##traveltickets"
				+ " ::D:I:NEW##A!Sale##traveltickets");
		assertEquals("", AdManager.newLabel); // a label for Amazon installs only
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		View banner = banner(calendar);
		assertNotNull(banner); // AdMob has no code: Amazon's

		// offline Amazon's load fails and InMobi shows nothing either: the prompt stands in the holder
		ConnectivityManager network = (ConnectivityManager) calendar.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// The old NetworkInfo is kept so the test can put the device back online after the failed
		// round.
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(banner(calendar));
		assertTrue(calendar.findViewById(R.id.advert_prompt).isShown());

		// the next refresh starts over from the first provider
		shadowOf(network).setActiveNetworkInfo(online);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNotNull(banner(calendar));
		// The server's port is freed; MAIN_URLS still names it until the next launch() repoints
		// it.
		server.stop();
	}

	@Test
	public void anInterstitialShowsPastTheConfiguredActivityCountAndIdleDelayFromTheFirstProviderThatHasOne() throws Exception {
		ScreenCalendar calendar = AppLauncher.openCalendar(); // it preloads Amazon's interstitial
		MakerServer server = configure(calendar, "::D:D:ADMOB##admob-id##traveltickets ::D:A:ADMOB##admob-inter##traveltickets"
				+ " ::D:D:AA##aa-key##traveltickets ::D:A:AA##aa-inter##traveltickets ::D:I:INT##T##traveltickets"
				+ " ::D:I:IACT##5##traveltickets ::D:I:IDEL##1##traveltickets");
		// With IACT 5 and IDEL 1: the uncounted call adds nothing, calls 1 to 5 only count, call 6
		// passes the count and starts the delay, call 7 comes too soon, and call 8, a second
		// later, shows. The one-second sleeps match IDEL 1.
		assertFalse(AdManager.shouldShowInterstitial(calendar, false)); // not counted
		for (int i = 0; i < 5; i++) assertFalse(AdManager.shouldShowInterstitial(calendar, true));
		Thread.sleep(1000);
		assertFalse(AdManager.shouldShowInterstitial(calendar, true)); // the 6th only starts the idle delay
		assertFalse(AdManager.shouldShowInterstitial(calendar, true));
		Thread.sleep(1000);
		// The dialog before the call is kept so assertNotSame proves the interstitial opened a new
		// dialog, rather than an older one still showing.
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(AdManager.shouldShowInterstitial(calendar, true)); // AdMob has none: Amazon's
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AdManager.shouldShowInterstitial(calendar, true)); // the count starts over
		server.stop();
	}

	@Test
	public void theNoAdvertsPromptComesOnceAfterItsDelayAndItsYesOpensThePreferences() {
		// A Play install with no purchase, so the no-adverts prompt is on offer.
		installedFromPlay(false);
		ScreenCalendar calendar = AppLauncher.openCalendar();
		Dialog before = ShadowDialog.getLatestDialog();
		// Two hundred refreshes inside the first 300 seconds bring no prompt, since nextAdTime
		// still holds it back.
		for (int i = 0; i < 200; i++) calendar.refreshAdverts();
		assertSame(before, ShadowDialog.getLatestDialog());

		ReflectionHelpers.setStaticField(CloudHelper.class, "nextAdTime", 1L); // its 300 s have passed
		// At odds of 1 in 50 per refresh, the chance of no prompt in 1000 tries is 0.98^1000,
		// about 2 in a billion, so the bound only guards against an endless loop.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == before; i++) calendar.refreshAdverts(); // odds 1 in 50
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove adverts?", shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult opened = shadowOf(calendar).getNextStartedActivityForResult();
		assertEquals(ScreenPreferences.class.getName(), opened.intent.getComponent().getClassName());
		// ScreenPreferences is started for a result with request code 11100, which the calendar
		// can match when it returns.
		assertEquals(11100, opened.requestCode);

		// Another 200 refreshes leave the same prompt as the latest dialog: it comes once per
		// process.
		for (int i = 0; i < 200; i++) calendar.refreshAdverts();
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}
}
