// Stand-in for the ad service's AdSize (ad services are not rebuilt): lets the app's code run.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
