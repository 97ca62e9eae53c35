/*
 * Reads the active network from ConnectivityManager. isOnline is true only when an active network
 * exists and reports that it is connected.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// The device's network state.
public class NetworkUtils
{
	public static NetworkInfo getNetworkInfo(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context)
	{
		NetworkInfo ni = getNetworkInfo(context);
		// getActiveNetworkInfo gives null when there is no active network, and that counts as
		// offline.
		return ni != null && ni.isConnected();
	}
}
