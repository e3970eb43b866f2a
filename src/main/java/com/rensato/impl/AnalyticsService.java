/*
 * Wraps a single lazily created analytics engine behind static calls used for screen-state, event
 * and error tracking. Every public call returns early in test mode, and in that mode the
 * constructor creates no engine. destroy flushes pending events, destroys the engine and drops the
 * instance, so the next call builds a new one.
 */
package com.rensato.impl;

import com.alrolix.analytic.FlywheelAnalyticsEngine;

public class AnalyticsService {
	
	private static final String TAG = "AnalyticsService";
	
	private static AnalyticsService instance = null;
	private FlywheelAnalyticsEngine flywheelTracker = null;

	public static AnalyticsService getInstance() {
		if (instance == null) {
			instance = new AnalyticsService();
		}
		return instance;
	}
	
	/**
	 * Flushes before tearing down so queued events are scheduled to send before the engine is
	 * destroyed.
	 */
	public static void destroy() {
		if (instance != null) {
			LogService.d(TAG, "destroy");
			flush();
			instance.flywheelTracker.destroy();
			instance = null;
		}
	}

	private AnalyticsService() {
		if (BuildConfig.testMode)
			return;
		
		LogService.d(TAG, TAG);
		flywheelTracker = new FlywheelAnalyticsEngine();
	}

	/**
	 * Only checks test mode; the user id is not passed on to the engine.
	 */
	public static void identify(final String userId) {
		if (BuildConfig.testMode)
			return;
	}

	public static void updateEnvironment() {
		if (BuildConfig.testMode)
			return;

		getInstance().flywheelTracker.updateEnvironment();
	}

	public static void trackOnResume(String stateName) {
		if (BuildConfig.testMode)
			return;
		
		// Sent as a "screen_state" event named after the screen, with a "state" parameter of
		// "OnResume"; trackOnPause sends "OnPause" the same way.
		String[] params = { "state", "OnResume" };
		trackEvent("screen_state", stateName, params);
	}

	public static void trackOnPause(String stateName) {
		if (BuildConfig.testMode)
			return;
		
		String[] params = { "state", "OnPause" };
		trackEvent("screen_state", stateName, params);
	}

	public static void trackErrorEvent(final String action,
			final String label, String... params) {
		if (BuildConfig.testMode)
			return;
		
		getInstance().flywheelTracker.trackError(action, label, params);
	}

	public static void trackEvent(String screenName, String eventName,
			Object... parameters) {
		if (BuildConfig.testMode)
			return;
		
		getInstance().flywheelTracker.track(screenName, eventName, parameters);
	}

	/**
	 * Chosen over the Object overload when every argument is a String, as in the screen-state
	 * calls.
	 */
	public static void trackEvent(String screenName, String eventName,
			String... parameters) {
		if (BuildConfig.testMode)
			return;
		
		getInstance().flywheelTracker.track(screenName, eventName, parameters);
	}

	public static void flush() {
		if (BuildConfig.testMode)
			return;
		
		// Any exception from scheduling the flush is swallowed, so callers such as destroy
		// continue.
		try {
			getInstance().flywheelTracker.scheduleFlushNow();
		} catch (Exception e) {
			// flushing must never crash the app
		}
		
	}

}
