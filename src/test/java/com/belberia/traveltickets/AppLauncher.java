/*
 * Robolectric harness that runs the app's start as a device would and is shared by the other test
 * classes. launch() points the app's server URLs at one MakerServer, resets static state when a
 * new test's Application appears, starts AppStart and answers each permission request until none
 * is new. followStarts() then builds every activity the top screen starts until a showing dialog
 * stops it. openCalendar() adds the consent click and waits for the first calculation. settle()
 * and settleUntil() mix looper time with real sleeps, because the app's background threads run in
 * real time while posted work only runs when the looper is idled.
 */
package com.belberia.traveltickets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.stubs.calendar.CalendarProviderStandIn;

import app.ads.AdManager;
import app.ads.IapManager;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import backend.standin.MakerServer;
import com.evvinia.lib.centraldata.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric is the host. Launches AppStart as Android's launcher would, answers the permission prompts
 * as a user granting them, lets the main looper run, prints what the screen shows and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** The AppStart of the last launch. */
	public static ActivityController<AppStart> started;

	/** The maker's server stand-in (stubs/backend/standin) on a free loopback port; each launch points the app at it. */
	public static final MakerServer server = serve();

	/**
	 * The Application that newProcess last reset; Robolectric gives each test a new Application,
	 * so a mismatch in launch() marks a new test.
	 */
	private static Application process;

	/**
	 * Runs once while the class initialises; a bind failure becomes an unchecked exception, so
	 * class initialisation fails instead of the field being null.
	 */
	private static MakerServer serve() {
		try {
			return MakerServer.start(0, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts AppStart from the MAIN intent and grants each permission it asks for; returns the screen on top. */
	public static Activity launch() {
		// Both URL tables are set before the start so that even the app's earliest requests reach
		// this server.
		ServerUrls.MAIN_URLS[0] = ServerUrls.CONNECT_URLS[0] = server.url();
		if (process != RuntimeEnvironment.getApplication()) newProcess();
		// the device's own id, as Android sets it
		Settings.Secure.putString(process.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Registered once per test; a second launch in the same test keeps the provider and the
		// events already written.
		if (ShadowContentResolver.getProvider(CalendarContract.CONTENT_URI) == null) Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// setup() takes AppStart through create, start and resume, so its permission requests are
		// already pending.
		started = Robolectric.buildActivity(AppStart.class, main).setup();
		Activity start = started.get();
		ShadowActivity shadow = shadowOf(start);
		ShadowActivity.PermissionsRequest request, answered = null;
		// Each pass answers the newest request; the loop ends when there is none or the app made
		// no new request object since the last answer.
		while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
			answered = request;
			// the system's prompt, answered "allow" and handed back through the activity's own result dispatch
			Intent prompt = shadow.peekNextStartedActivityForResult().intent;
			shadowOf(start.getApplication()).grantPermissions(request.requestedPermissions);
			shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
			// The app's reaction may post work or make the next request, which the next pass then
			// sees.
			settle();
		}
		settle();
		return followStarts(start);
	}

	/** Robolectric keeps static fields from test to test: a new test is a fresh install in a new process, so the app's
	 * process state, and the purchases the billing stand-ins hold as paid, start over. launch() calls it once a test;
	 * a test that sets the outside world (a store purchase) before the start calls it first. */
	public static void newProcess() {
		// Recorded so that later launch() calls in this test keep the app's state, as a later
		// start would.
		process = RuntimeEnvironment.getApplication();
		// Each static below remembers an earlier start; resetting them makes launch() behave as a
		// first start.
		AppStart.initialised = false;
		AppSettings.cache = new DayCalculator();
		ReflectionHelpers.setStaticField(AppSettings.class, "initStarted", false);
		ReflectionHelpers.setStaticField(ScreenCalendar.class, "firstRun", true);
		AdManager.variant = "";
		AdManager.prefVersionMsgs = null;
		AdManager.adsPaused = false;
		// Interstitials are held per provider object in AdManager's static providers array;
		// clearing each drops one loaded in an earlier test.
		for (Object provider : (Object[]) ReflectionHelpers.getStaticField(AdManager.class, "providers")) ReflectionHelpers.setField(provider, "interstitialAd", null);
		for (String flag : new String[] { "setupStarted", "allLoaded", "ready" }) ReflectionHelpers.setStaticField(IapManager.class, flag, false);
		ReflectionHelpers.setStaticField(IapManager.class, "activeProvider", null);
		((List<?>) ReflectionHelpers.getStaticField(IapManager.class, "providers")).clear();
		((Set<?>) ReflectionHelpers.getStaticField(BillingClient.class, "paidSkus")).clear();
		((Set<?>) ReflectionHelpers.getStaticField(PurchasingService.class, "paidSkus")).clear();
	}

	/** A first start as a user makes it: consent given, then on to the calendar screen once its first calculation ends. */
	public static ScreenCalendar openCalendar() {
		Activity top = launch();
		// On a first start launch() leaves the consent dialog showing; its yes button lets
		// AppStart move on to the calendar.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gdpr_yes).performClick();
		settle();
		ScreenCalendar calendar = (ScreenCalendar) followStarts(top);
		// The calculation runs on a background thread, so this waits on the flag for up to a
		// minute of real time.
		settleUntil(() -> !calendar.isCalculating);
		return calendar;
	}

	/** Opens, as Android would, each screen the one on top starts while no dialog covers it. */
	public static Activity followStarts(Activity top) {
		Intent next;
		// Stops once a showing dialog covers the top screen, since the user would have to answer
		// it before anything moves on.
		while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			// getNextStartedActivity consumes the intent; an intent with no component ends the
			// walk, as no class can be built from it.
			if ((next = shadowOf(top).getNextStartedActivity()) == null || next.getComponent() == null) break;
			top = Robolectric.buildActivity(activityClass(next), next).setup().get();
			settle();
		}
		return top;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper run the app's posted and delayed work, and its background threads finish theirs. */
	public static void settle() {
		// Six rounds: the looper clock moves 3 s in all, while background threads get about 0.6 s
		// of real time to post results back.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
		// Runs whatever became due during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run until the condition holds: its background threads work in real time (a minute at most). */
	public static void settleUntil(BooleanSupplier done) {
		// The deadline is wall-clock time, yet each pass also moves the looper 3 s, so up to about
		// 100 passes can move the app's clock several minutes.
		long end = System.currentTimeMillis() + 60000;
		settle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) settle();
	}

	@Test
	public void start() throws Exception {
		Activity top = launch();
		System.out.println("Activity: " + top.getClass().getSimpleName());
		System.out.println("Title: " + top.getTitle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = top.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, which a decor view not yet laid out would
		// give, so each side is at least 1.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("Dialog:");
			printTexts(window);
			// Draws the dialog's window centred over the screen, where the system would show it.
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		System.out.println("Screen:");
		printTexts(root);
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree, so text under a GONE or INVISIBLE parent is not
		// printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
