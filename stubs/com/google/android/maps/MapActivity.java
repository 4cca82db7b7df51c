// Stand-in for com.google.android.maps.MapActivity (Google Maps add-on for Android, not served by any
// Maven registry): only what M2ActiveClient uses.
package com.google.android.maps;

import android.app.Activity;

/** An Activity that may show MapViews. */
public abstract class MapActivity extends Activity {
	/** Whether the activity currently shows route information. */
	protected abstract boolean isRouteDisplayed();
}
