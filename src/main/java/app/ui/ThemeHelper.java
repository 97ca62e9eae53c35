/*
 * Keeps the process-wide theme choice as an index into two parallel arrays, display names and
 * style resources, and applies it to activities. applyTheme stamps a ThemeState with the index it
 * set, so applyThemeIfChanged can later tell whether the choice has moved on. restartWithState
 * then relaunches the activity with its saved state packed into the intent under THEME_BUNDLE_KEY.
 * getThemeColor resolves a color attribute from a context's theme.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.belberia.traveltickets.R;

import app.util.TextBuilder;

import java.util.HashMap;

public class ThemeHelper
	{
	/**
	 * Keyed by activity class name; restartWithState replaces the entry and clearSavedState
	 * removes it.
	 */
	private static HashMap<String, Object> pendingStates = new HashMap<>();
	public static final String[] themeNames = { "Light", "Dark", "Monochrome Light", "Monochrome Dark" };
	private static final int[] themeStyles = {
			R.style.MyTheme_Light,
			R.style.MyTheme_Dark,
			R.style.MyTheme_Mono_Light,
			R.style.MyTheme_Mono_Dark
	};
	public static int currentTheme = 0;
	public static String currentThemeName = themeNames[0];

	public static void setThemeIndex(int index)
		{
		// index must be 0 to 3; if it is out of range, themeNames throws before currentTheme
		// changes. Open activities pick up the new index only through recreateForTheme.
		ThemeHelper.currentThemeName = themeNames[index];
		ThemeHelper.currentTheme = index;
		DrawerActivity.logDebug("Theme", TextBuilder.newBuilder("set theme: ").append(currentThemeName).toString());
		}

	/** @return true if theme changed. */
	public static boolean applyThemeIfChanged(ContextThemeWrapper activity, final ThemeState themeState)
		{
		// A fresh ThemeState holds -1, which differs from any index setThemeIndex can set, so a
		// state never applied counts as changed.
		if (themeState.theme != currentTheme)
			{
			applyTheme(activity, themeState);
			DrawerActivity.logDebug("Theme", "theme change detected");
			return true;
			}
		return false;
		}

	public static void applyTheme(ContextThemeWrapper w, final ThemeState themeState)
		{
		themeState.theme = currentTheme;
		// An index past the end of the styles array falls back to the first style. The index is
		// recorded even when no context is given.
		if (w != null) w.setTheme(currentTheme >= themeStyles.length ? themeStyles[0] : themeStyles[currentTheme]);
		}

	/** restart activity after theme change. */
	public static void restartWithState(Activity activity, final Bundle savedInstanceState, final Object state)
		{
		Bundle activityState = new Bundle();
		// DrawerListActivity.onCreate reads it back as saved state.
		activityState.putBundle(THEME_BUNDLE_KEY, savedInstanceState);
		clearSavedState(activity);
		String className = activity.getClass().getName();
		pendingStates.put(className, state);
		restartActivity(activity, activityState);
		}

	static final String THEME_BUNDLE_KEY = "theme_bundle_key";

	public static void restartActivity(Activity activity, Bundle activityState)
		{
		// Reuses the activity's own intent, so its original extras stay and the state bundle is
		// added to them. Finishing, then starting with no animation, makes the restart appear in
		// place.
		Intent intent = activity.getIntent();
		if (activityState != null) intent.putExtras(activityState);
		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
		}

	public static void clearSavedState(Activity activity)
		{
		String className = activity.getClass().getName();
		if (pendingStates.containsKey(className)) pendingStates.remove(className);
		}

	/** Returns default value if not found. */
	public static int getThemeColor(Context context, int id, int dftValue)
		{
		// If the attribute is missing, getColor returns dftValue, and any exception also leaves
		// dftValue; the array is recycled in finally either way.
		Resources.Theme theme = context.getTheme();
		TypedArray attrs = null;
		int value = dftValue;
		try
			{
			attrs = theme.obtainStyledAttributes(new int[] { id });
			value = attrs.getColor(0, dftValue);
			}
		catch (Exception ignored) { }
		finally { if (attrs != null) attrs.recycle(); }
		return value;
		}
	}

// EOF
