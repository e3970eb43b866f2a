/*
 * Wires a tap on the widget's update view to a broadcast that comes back to this same provider,
 * which then starts WidgetService with the ids of all placed instances of this widget.
 */
package com.rensato;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rensato.impl.WidgetService;
import com.rensato.passenger.R;

/**
 * Home-screen widget. A tap on its text starts WidgetService, which writes its progress back into
 * the same text view.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Custom broadcast action; onUpdate sets it and onReceive matches it, so both must use this
     * constant.
     */
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent intent = new Intent(context, WidgetProvider.class).setAction(SYNC_CLICKED);
        // Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent across updates;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        views.setOnClickPendingIntent(R.id.update, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts, such as update, to onUpdate and
        // ignores the custom action.
        super.onReceive(context, intent);
        if (SYNC_CLICKED.equals(intent.getAction())) {
            Intent service = new Intent(context, WidgetService.class);
            // Every instance's id is sent, not only the tapped one's, so the service can refresh
            // them all.
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
            context.startService(service);
        }
    }
}
