/*
 * Click listener base that ignores double taps. Each click disables the view, schedules
 * re-enabling 250 ms later through UI.invokeLater, and logs an analytics event when both tags are
 * set. Subclasses call super.onClick first, as the listeners in IntroDialog and ListViewItem do.
 */
package com.rensato;

import android.view.View;

import com.rensato.impl.AnalyticsService;

public abstract class OnClickListenerNo2Tap implements View.OnClickListener {
    private String ANALYTICS_BUTTON_TAG, ANALYTICS_SCREEN_TAG;

    public OnClickListenerNo2Tap(String button_tag, String screen_tag) {
        this.ANALYTICS_BUTTON_TAG = button_tag;
        this.ANALYTICS_SCREEN_TAG = screen_tag;
    }

    /**
     * Leaves both tags null, so clicks through this form are never tracked.
     */
    public OnClickListenerNo2Tap() {
    }

    @Override
    public void onClick(final View v) {
        // disable the view for a short moment to ignore a second tap
        v.setEnabled(false);
        UI.invokeLater(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 250);

        if (ANALYTICS_BUTTON_TAG != null && ANALYTICS_SCREEN_TAG != null) {
            AnalyticsService.trackEvent(ANALYTICS_BUTTON_TAG, ANALYTICS_SCREEN_TAG, new String[0]);
        }
    }
}
