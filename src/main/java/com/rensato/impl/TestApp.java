/*
 * Turns on test mode before the base application startup runs.
 */
package com.rensato.impl;

public class TestApp extends App {
    @Override
    public void onCreate() {
        BuildConfig.testMode = true;
        super.onCreate();
    }
}
