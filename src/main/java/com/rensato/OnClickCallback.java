/*
 * Base click callback whose onClick logs an analytics event with the button and screen tags. If
 * either tag is null, it does nothing.
 */
package com.rensato;

import com.rensato.impl.AnalyticsService;

public abstract class OnClickCallback {
    private String ANALYTICS_BUTTON_TAG, ANALYTICS_SCREEN_TAG;

    public OnClickCallback(String button_tag, String screen_tag) {
        this.ANALYTICS_BUTTON_TAG = button_tag;
        this.ANALYTICS_SCREEN_TAG = screen_tag;
    }

    public void onClick() {
        if (ANALYTICS_BUTTON_TAG != null && ANALYTICS_SCREEN_TAG != null) {
            AnalyticsService.trackEvent(ANALYTICS_BUTTON_TAG, ANALYTICS_SCREEN_TAG, new String[0]);
        }
    }
}
