/*
 * Shows server-supplied alerts from App.applicationContext in a custom dialog, one at a time.
 * displayAlert(category, action) takes the first matching alert not yet shown this session and
 * charges its show count stored in SharedPreferences. It then builds the dialog with an HTML body
 * in a WebView, an optional image loaded by Glide, and up to four action buttons.
 * currentAlertDialog blocks new alerts until a button tap, clearShownAlerts or dispose clears it.
 * This object is also the Glide listener that reveals the image once it loads.
 */
package com.rensato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.ApplicationContext.AlertAction;
import com.rensato.passenger.R;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class FlywheelAlerts implements RequestListener<Bitmap> {

    /**
     * SharedPreferences file holding, for each alert id, how many showings remain.
     */
    private static final String PREFS_NAME = "FlywheelAlertsShowCount";

    private static final String TAG = "FlywheelAlerts";

    public interface OnAlertAction {
        void run(AlertAction action);
    }

    private Activity owner;

    /**
     * Non-null while an alert dialog is open; displayAlert refuses to show another until this is
     * cleared.
     */
    private AlertDialog currentAlertDialog = null;

    /**
     * Ids of alerts already shown this session; only location-viewed alerts are added.
     */
    private HashSet<String> shownAlerts = new HashSet<>();

    public FlywheelAlerts(Activity owner) {
        this.owner = owner;
    }

    public void dispose() {
        // Nulling owner makes later displayAlert calls return false before they touch the now-null
        // shownAlerts.
        owner = null;
        shownAlerts = null;

        try {
            if (currentAlertDialog != null) {
                currentAlertDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        currentAlertDialog = null;
    }

    public boolean displayAlert(String category, OnAlertAction action) {
        if (owner == null) {
            return false;
        }

        // Only one alert dialog is shown at a time; the caller gets false and the alert is not
        // queued.
        if (currentAlertDialog != null) {
            return false;
        }

        ApplicationContext context = App.applicationContext;

        if (context != null && context.alerts != null) {
            for (final ApplicationContext.Alert alert : context.alerts) {
                // The first alert of the category that is not in shownAlerts decides the result:
                // if its show count is used up, false is returned and later alerts are not tried.
                if (category.equals(alert.category) && !shownAlerts.contains(alert.id)) {

                    if (!checkAlertShowCount(alert)) {
                        LogService.d(TAG, "displayAlert: show count reached: " + alert);
                        return false;
                    }

                    displayAlert(alert, action);

                    // Алерты категории "location-viewed" показываются только один раз.
                    if ("location-viewed".equals(alert.category)) {
                        shownAlerts.add(alert.id);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private boolean checkAlertShowCount(ApplicationContext.Alert alert) {
        // A negative show_count means unlimited, and nothing is stored.
        if (alert.show_count < 0) return true;

        SharedPreferences prefs = App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The remaining count defaults to show_count on first sight and is then decremented and
        // stored. With show_count 2, the calls leave 1, then 0, and the third call finds -1 and
        // refuses, so the alert shows exactly twice. With show_count 0 it never shows.
        int count = prefs.getInt(alert.id, alert.show_count);

        count--;

        if (count < 0) {
            return false;
        }

        // commit writes synchronously, so the decrement is saved before the dialog appears.
        prefs.edit().putInt(alert.id, count).commit();
        return true;
    }

    private void displayAlert(ApplicationContext.Alert alert, OnAlertAction action) {
        if (owner != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);

            LayoutInflater li = owner.getLayoutInflater();
            View v = li.inflate(R.layout.custom_pickup_zone_alert, null);
            builder.setView(v);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            // The dialog is shown before the findViewById lookups below, because its content views
            // are only created once it is shown.
            dialog.show();

            currentAlertDialog = dialog;

            LogService.d(TAG, "displayAlert:" + (alert.bodyConvertedToHTML != null ? alert.bodyConvertedToHTML : alert.body));

            TextView title = (TextView) dialog.findViewById(R.id.alert_dialog_title);
            title.setText(alert.title);

            String content = "";
            content += getAlertHtmlHeader(owner);
            content += (alert.bodyConvertedToHTML != null ? alert.bodyConvertedToHTML : alert.body);
            content += getAlertHtmlFooter();

            // Base64 lets loadData take the HTML unchanged; without it, the header's '#' colour
            // and any '%' in the body would be read as URL syntax.
            try {
                content = Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            WebView body = (WebView) dialog.findViewById(R.id.alert_dialog_content_text);
            body.loadData(content, "text/html; charset=utf-8", "base64");

            ImageView image = (ImageView) dialog.findViewById(R.id.alert_dialog_content_image);

            // The image view keeps its layout visibility until onResourceReady makes it visible
            // and hides the loading indicator.
            if (!TextUtils.isEmpty(alert.image_url)) {

                Glide.with(App.getContext())
                        .asBitmap().load(alert.image_url)
                        .listener(this)
                        .into(image);

            } else {
                image.setVisibility(View.GONE);
                dialog.findViewById(R.id.alert_dialog_content_image_loading).setVisibility(View.GONE);
            }

            final int[] buttonIds = {R.id.alert_dialog_button1, R.id.alert_dialog_button2, R.id.alert_dialog_button3, R.id.alert_dialog_button4};

            // Buttons map to actions by index; actions beyond the fourth get no button, and unused
            // buttons are hidden.
            for (int i = 0; i < buttonIds.length; i++) {
                Button button = (Button) dialog.findViewById(buttonIds[i]);

                if (alert.actions != null && alert.actions.size() > i) {
                    button.setVisibility(View.VISIBLE);

                    final AlertAction alertAction = alert.actions.get(i);
                    button.setText(alertAction.button_title);

                    if ("featured".equals(alertAction.button_type)) {
                        button.setTextColor(Color.WHITE);
                        button.setBackgroundResource(R.drawable.red_button_img);
                    } else {
                        button.setTextColor(Color.BLACK);
                        button.setBackgroundColor(owner.getResources().getColor(R.color.lightgray_theme));
                    }

                    button.setOnClickListener(new OnClickListenerNo2Tap() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);

                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }

                            // Clearing the field lets the next displayAlert call show another
                            // alert.
                            currentAlertDialog = null;

                            if (action != null) {
                                action.run(alertAction);
                            }
                        }
                    });

                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    public String getAlertHtmlHeader(Context context) {
        // Keeps the low six hex digits of the ARGB colour for CSS: 0xFF333333 gives "ff333333",
        // which is trimmed to "333333".
        String color = Integer.toHexString(context.getResources().getColor(R.color.default_text_color));
        int length = color.length();

        if (length > 6) {
            color = color.substring(length - 6, length);
        }

        return String.format("<html><head><style type='text/css'>body{margin:0;padding:0;color:#%s;}</style></head><body>", color);
    }

    public String getAlertHtmlFooter() {
        return "</body></html>";
    }

    public void clearShownAlerts() {
        LogService.d(TAG, "clearShownAlerts");

        if (shownAlerts != null) {
            shownAlerts.clear();
        }

        if (currentAlertDialog != null) {
            try {
                currentAlertDialog.dismiss();
            } catch (Exception ignored) {
            }

            currentAlertDialog = null;
        }
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        LogService.d(TAG, "onSuccess");

        // The shared listener acts on whichever dialog is current; if that dialog was dismissed
        // meanwhile, nothing changes.
        if (currentAlertDialog != null) {

            View image = currentAlertDialog.findViewById(R.id.alert_dialog_content_image);

            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }

            View loading = currentAlertDialog.findViewById(R.id.alert_dialog_content_image_loading);

            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        }

        // Returning false lets Glide still put the bitmap into the ImageView.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        LogService.d(TAG, "onError");
        // Returning false leaves the failure to Glide, and the loading indicator stays as it is.
        return false;
    }
}
