/*
 * Sends named analytics events through one shared, lazily created FirebaseAnalytics instance,
 * guarded by a static flag that starts out disabled.
 */
package app.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

	static public FirebaseAnalytics analytics;

	static public boolean disabled = true;

	static public void logEvent(Context context, String event) {
		// The instance is fetched only on a call made while enabled.
		if (analytics == null && !disabled) {
			analytics = FirebaseAnalytics.getInstance(context);
		}
		if (!disabled && analytics != null) analytics.logEvent(event, null);
	}
}
