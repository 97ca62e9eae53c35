/*
 * Start-up helpers: initialise prepares async processing and relaxes StrictMode, and deriveAppName
 * turns the package name into a short name. initialise runs getAppId and deriveAppName and then
 * starts an AsyncInitTask. Failures inside its try blocks are logged under tag rather than thrown.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.evvinia.lib.utility.StringUtils;

import java.lang.reflect.Method;

public class AppUtils
{
	private static String tag = "acme";

	public static String[] suffixes = { ".paid", ".r2", ".pro" }; //stripped from the package name
	/**
	 * Read as name-and-replacement pairs. With an odd count, the loop ignores the last entry.
	 */
	public static String[] aliases = { }; //pairs of name to match and its replacement

	public static String getAppId(Context context) {
		String pkg = context.getPackageName();
		// A missing or empty package name gives null.
		if (pkg == null || pkg.length() == 0) return null;
		if (tag == null) {
			tag = deriveAppName(context, true);
		}
		return pkg;
	}

	public static void initialise(Context context)
	{
		getAppId(context);
		String error = "";
		try
		{
			Thread.currentThread().setContextClassLoader(context.getClass().getClassLoader());
			AppUtils.deriveAppName(context, true);
			new AsyncInitTask().execute("");
			try
			{
				android.util.Log.d(tag, "initialised async processing");
			}
			catch (Exception ex) {}
		}
		catch (Exception ex)
		{
			error = "Unable to initialise async processing";
		}
		if (error.length() > 0)
		{
			try
			{
				android.util.Log.d(tag, error);
			}
			catch (Exception ex) {}
		}

		// Only on Android N and later is the thread policy relaxed to allow all operations,
		// including disk reads and writes.
		if (StringUtils.isSdkAtLeast(Build.VERSION_CODES.N))
		{
			try
			{
				try
				{
					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
				}
				catch (Exception ex) {}
				try
				{
					StrictMode.allowThreadDiskReads();
				}
				catch (Exception ex) {}
				try
				{
					StrictMode.allowThreadDiskWrites();
				}
				catch (Exception ex) {}
				// Called by reflection. If the method is missing or the call fails, the outer
				// catch logs the message.
				Method disableDeathOnFileUriExposureMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				if (disableDeathOnFileUriExposureMethod == null)
					return;
				disableDeathOnFileUriExposureMethod.invoke(null);
				try
				{
					android.util.Log.d(tag, "Enabled file URI access");
				}
				catch (Exception ex) {}
			}
			catch (Exception e)
			{
				String message = "Failed to enable file URI access: " + e.getMessage();
				try {
					android.util.Log.d(tag, message);
				} catch (Exception ex) {}
			}
		}
	}

	public static String deriveAppName(Context context, boolean mangled)
	{
		String id = context.getPackageName();
		if (id == null || id.length() == 0) return null;
		String res = id;
		for (String key : suffixes)
		{
			// replace removes each suffix wherever it occurs, not only at the end: "com.x.pro"
			// becomes "com.x".
			res = res.replace(key, "");
		}
		if (mangled)
		{
			// Each pair is compared with the result so far, so a replacement can itself match a
			// later pair.
			for (int i = 0; i < aliases.length - 1; i += 2)
			{
				if (res.equalsIgnoreCase(aliases[i]))
				{
					res = aliases[i + 1];
				}
			}
			id = res;
		}
		// Returns the last dotted segment, so "com.acme.app.pro" gives "app". With no dot, the
		// mangled call returns the suffix-stripped result, and the unmangled call returns the
		// unchanged package name.
		int pos = res.lastIndexOf(".");
		if (pos >= 0)
		{
			id = res.substring(pos + 1);
		}
		return id;
	}

}
