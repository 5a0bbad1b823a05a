// Stand-in for the ad service's AdRequest (ad services are not rebuilt): lets the app's code run.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
