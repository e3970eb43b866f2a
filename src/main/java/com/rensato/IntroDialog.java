/*
 * Full-screen dialog without a title bar that shows an optional title, body text and icon, logs an
 * analytics event when created, and closes from its OK button. The constructor only stores the
 * values; onCreate inflates the layout and applies them.
 */
package com.rensato;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.impl.AnalyticsService;
import com.rensato.passenger.R;

public class IntroDialog extends Dialog {

  private String title;
  private String description;
  private int iconId;

  private final String TAG = "IntroDialog";

  public IntroDialog(Context context, String title, String description, int iconId) {

    super(context);
    this.title = title;
    this.description = description;
    this.iconId = iconId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Logged from onCreate, so it fires when the dialog is first shown, with title and description
    // sent as alternating key and value strings.
    AnalyticsService.trackEvent("intro_dialog_viewed", TAG,
        new String[]{"title", title, "description", description});

    // requestWindowFeature has to run before setContentView; Android rejects it once content has
    // been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.intro_alert_layout);

    // A transparent background plus a MATCH_PARENT size lets the inflated layout draw its own
    // frame across the whole screen.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    // A null or empty title hides the title and divider with INVISIBLE, so they still take their
    // space; the icon below uses GONE and frees its space.
    if (TextUtils.isEmpty(title)) {
      findViewById(R.id.dialog_intro_title).setVisibility(View.INVISIBLE);
      findViewById(R.id.dialog_intro_divider).setVisibility(View.INVISIBLE);
    } else {
      TextView textTitle = (TextView) findViewById(R.id.dialog_intro_title);
      textTitle.setText(title);
      UI.applyCustomFont(textTitle);
    }

    if (TextUtils.isEmpty(description)) {
      findViewById(R.id.dialog_intro_body).setVisibility(View.INVISIBLE);
    } else {
      TextView textBody = (TextView) findViewById(R.id.dialog_intro_body);
      textBody.setText(description);
      UI.applyCustomFont(textBody);
    }

    // -1 means no icon; any other value is used as a drawable resource id.
    if (iconId == -1) {
      findViewById(R.id.dialog_intro_icon).setVisibility(View.GONE);
    } else {
      ((ImageView) findViewById(R.id.dialog_intro_icon)).setImageResource(iconId);
    }

    // Calls super.onClick first, so the button is briefly disabled against a second tap before the
    // dialog is dismissed.
    findViewById(R.id.dialog_intro_ok_button).setOnClickListener(new OnClickListenerNo2Tap() {
      @Override
      public void onClick(View v) {

        super.onClick(v);

        dismiss();
      }
    });
  }
}
