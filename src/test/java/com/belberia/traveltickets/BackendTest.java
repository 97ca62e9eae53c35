/*
 * Robolectric tests of the app's calls to the maker's backend, each run against a MakerServer or a
 * small HttpServer on the loopback address. Preferences tests reach ScreenPreferences through the
 * calendar's drawer and call onPreferenceClick directly, then read the latest alert dialog or
 * toast after settling. A test that starts its own server repoints ServerUrls.MAIN_URLS at it, and
 * AppLauncher restores the shared server on the next launch.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import backend.standin.MakerServer;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.centraldata.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The maker's backend (stand-in in stubs/backend/standin): check for updates, version messages, advanced key. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/** A first start, then Options from the calendar's drawer. */
	static ScreenPreferences openPreferences() {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		// The drawer item only records a start intent; the test builds ScreenPreferences from that
		// intent itself.
		calendar.onDrawerItemSelected(new RoboMenuItem(R.id.menu_options));
		ScreenPreferences screen = Robolectric.buildActivity(ScreenPreferences.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
		AppLauncher.settle();
		return screen;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void checkForUpdatesStoresTheNewConfigurationAndShowsItOrTheFailure() throws Exception {
		ScreenPreferences screen = openPreferences();
		File newer = File.createTempFile("ads", ".txt");
		// The server's data file, copied with version 3 changed to 4, so the check finds a newer
		// configuration with the same sections.
		Files.write(newer.toPath(), new String(Files.readAllBytes(Paths.get(MakerServer.DATA_FILE)), StandardCharsets.UTF_8)
				.replace("::V:V:3", "::V:V:4").getBytes(StandardCharsets.UTF_8));
		MakerServer server = MakerServer.start(0, newer.getPath());
		ServerUrls.MAIN_URLS[0] = server.url();

		screen.onPreferenceClick(screen.findPreference("pref_action_sync_central"));
		AppLauncher.settle();
		// The stored configuration begins with the new version line followed by the AA display
		// section.
		assertTrue(CentralConfig.getAdIds(screen).startsWith("::V:V:4\n::D:D:AA##"));
		String about = message(ShadowAlertDialog.getLatestAlertDialog());
		// The message names the advert configuration's version and carries the version message's
		// text.
		assertTrue(about, about.contains("Adverts: 4") && about.contains("1.1 / 2\n\nFaster search and a new theme"));

		// With the server gone the second check cannot connect, and its failure reaches the user
		// as a toast.
		server.stop();
		screen.onPreferenceClick(screen.findPreference("pref_action_sync_central"));
		AppLauncher.settle();
		assertEquals("Update check failed: No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStartWithANewerVersionInTheConfigurationShowsTheNewVersionMessageWhenItsCountIsDown() {
		Activity top = AppLauncher.openCalendar();
		// The launch configuration carries a MSG section, which is what the next start shows.
		assertTrue(CentralConfig.getAdIds(top).contains("::D:I:MSG##T!2^1.1^"));
		// the starts before have counted it down to 1; the user leaves, AppStart closes with the calendar
		AppSettings.getAppPreferences(top).edit().putInt("pref_new_version_msg_displayed", 1).commit();
		top.finish();
		shadowOf(AppLauncher.started.get()).receiveResult(shadowOf(AppLauncher.started.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AppLauncher.started.destroy();

		// AppStart stays on top because followStarts stops at the showing version dialog.
		assertTrue(AppLauncher.launch() instanceof AppStart);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(dialog).getTitle());
		assertEquals("Thank you for updating.\n\n1.1 / 2\n\nFaster search and a new theme\n ", message(dialog));
		// Dismissing the dialog is what lets AppStart go on to start the calendar.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppLauncher.settle();
		assertTrue(shadowOf(AppLauncher.started.get()).getNextStartedActivity().getComponent().getClassName().endsWith("ScreenCalendar"));
	}

	@Test
	public void theAdvancedKeyIsRefusedByTheServerAndAnEmptyKeyHasItsOwnMessage() {
		ScreenPreferences screen = openPreferences();
		// After either key, refused or empty, nothing is stored and isKeyValid stays false; only
		// the toast differs.
		for (String key : new String[] { "TT-2024-ABCD", "" }) {
			screen.onPreferenceClick(screen.findPreference("pref_advanced_key"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(key);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppLauncher.settle();
			assertEquals(key.isEmpty() ? "No key entered: the key was removed" : "The key is not valid", ShadowToast.getTextOfLatestToast());
			assertFalse(CentralConfig.isKeyValid());
			assertEquals("", AppSettings.getAppPreferences(screen).getString("pref_advanced_key", ""));
		}
	}

	@Test
	public void updateAdsDownloadsNothingForTheSameVersionAndStoresNoDataWithoutSections() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = AppSettings.getAppPreferences(context);
		// The shared server holds version 3, so this first call brings prefs to that version
		// whatever ran before.
		ServerUrls.MAIN_URLS[0] = AppLauncher.server.url();
		CloudHelper.updateAds(context, prefs);
		// pref_ai is removed so that any write by the next calls would show.
		prefs.edit().remove("pref_ai").commit();
		assertFalse(CloudHelper.updateAds(context, prefs));
		assertEquals("", prefs.getString("pref_ai", ""));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ads.php", exchange -> {
			// A version query, one containing vv, gets a version 9 header, newer than the stored
			// 3; any other request gets an HTML page, so the data download brings no sections.
			byte[] body = (String.valueOf(exchange.getRequestURI().getQuery()).contains("vv") ? "::V:V:9" : "<html>Busy</html>").getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The handler is bound at /ads.php, so the app's requests must reach that path under this
		// base URL.
		ServerUrls.MAIN_URLS[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		assertFalse(CloudHelper.updateAds(context, prefs));
		assertEquals("", prefs.getString("pref_ai", ""));
		// Stops at once with no delay for open exchanges.
		server.stop(0);
	}
}
