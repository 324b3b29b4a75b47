/*
 * Answers whether the device has a network that can reach the internet, through isNetworkAvailable
 * on the static Companion instance. Nothing is cached, so every call asks ConnectivityManager
 * afresh. A missing service, no active network or unknown capabilities all answer false.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectivityChecker {
	
	public static final ConnectivityChecker.Companion Companion = new ConnectivityChecker.Companion(null);
	
	public static final class Companion {
		/**
		 * True when the system reports an active network that can reach the internet. From API 23
		 * the active network's capabilities must include INTERNET; below that the active network
		 * info must be connected.
		 */
		public final boolean isNetworkAvailable(Context context) {
			Intrinsics.checkNotNullParameter(context, "context");
			ConnectivityManager connectivityManager =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			// The newer API is used from Marshmallow on; older devices fall back to the
			// NetworkInfo check below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network network = connectivityManager.getActiveNetwork();
				if (network == null) {
					return false;
				}
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				return capabilities != null
						&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		
		private Companion() {}
		
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
