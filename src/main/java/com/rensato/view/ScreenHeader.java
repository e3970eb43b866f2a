/*
 * Top bar for a screen, holding a title, a back area with caret and logo, and a close icon. The
 * constructor inflates screen_header into this view, applies the XML visibility flags and caches
 * the child views that all later setters use. setBackAction and setCloseIconAction attach click
 * handlers and a touch tint, and a null action removes both. loadLogoIcon fills the logo from a
 * URL through Glide or from a bundled drawable.
 */
package com.rensato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.passenger.R;
import com.rensato.utils.glide_lottie.LottieAwareTarget;

public class ScreenHeader extends RelativeLayout {
    private TextView textView;
    private ImageView backCaret;
    private ImageView logoIconView;
    private ImageView closeIconView;
    private RelativeLayout backIcons;

    public ScreenHeader(Context context) {
        this(context, null);
    }

    public ScreenHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScreenHeader, 0, 0);
        String headerText = a.getString(R.styleable.ScreenHeader_headerText);
        // Each flag defaults to false, so icons stay hidden unless the layout XML enables them.
        boolean showBackIcon = a.getBoolean(R.styleable.ScreenHeader_showBackIcon, false);
        boolean showLogoIcon = a.getBoolean(R.styleable.ScreenHeader_showLogoIcon, false);
        boolean showCloseIcon = a.getBoolean(R.styleable.ScreenHeader_showCloseIcon, false);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this header, so
        // the findViewById calls below find them.
        inflater.inflate(R.layout.screen_header, this, true);
        backIcons = (RelativeLayout) findViewById(R.id.back_items);
        backCaret = (ImageView)findViewById(R.id.back_caret);
        backCaret.setVisibility(showBackIcon ? View.VISIBLE : View.GONE);
        logoIconView = (ImageView)findViewById(R.id.header_logo);
        showLogoIcon(showLogoIcon);
        textView = (TextView)findViewById(R.id.header_text);
        textView.setText(headerText);

        closeIconView = (ImageView) findViewById(R.id.cancel_icon);
        closeIconView.setVisibility(showCloseIcon ? View.VISIBLE : View.GONE);
        // The close icon gets its header-colored background once here, whatever its visibility.
        UI.applyIconBackground(closeIconView, R.color.header_background);
        UI.applyCustomFont(textView);
    }

    public void showBackIcon(boolean show) {
        backCaret.setVisibility(show ? View.VISIBLE : View.GONE);
        // The background follows the caret: it is applied to the whole back area when the caret
        // shows and disabled when it hides.
        if (show) {
            UI.applyIconBackground(backIcons, R.color.header_background);
        } else {
            UI.disableIconBackground(backIcons);
        }
    }

    public void backIconClickable(boolean isClickable) {
        // Acts on the container, because the back click handler is attached to backIcons and not
        // to the caret.
        backIcons.setClickable(isClickable);
        if (isClickable) {
            UI.applyIconBackground(backIcons, R.color.header_background);
        } else {
            UI.disableIconBackground(backIcons);
        }
    }

    public void loadLogoIcon(String logoUrl) {
        // A null or empty URL uses the bundled logo directly, and a failed load falls back to the
        // same drawable.
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(ScreenHeader.this)
                    .load(logoUrl)
                    .priority(Priority.HIGH)
                    .error(R.drawable.logo_ic_header)
                    .into(new LottieAwareTarget(logoIconView));
        } else {
            logoIconView.setImageResource(R.drawable.logo_ic_header);
        }
    }

    public void showLogoIcon(boolean show) {
    }

    public void showCloseIcon(boolean show) {
        closeIconView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setCloseIconAction(Runnable action) {
        if (action == null) {
            closeIconView.setOnClickListener(null);
            UI.clearTouchColorFilter(closeIconView);
        } else {
            closeIconView.setOnClickListener(new OnClickListenerNo2Tap() {
                @Override
                public void onClick(View view) {
                    // The base class's onClick runs before the caller's action.
                    super.onClick(view);
                    action.run();
                }
            });
            UI.setTouchColorFilter(closeIconView);
        }
    }

    public void setCloseIconAction(Runnable action, String tag) {
        if (action == null) {
            closeIconView.setOnClickListener(null);
            UI.clearTouchColorFilter(closeIconView);
        } else {
          // Same as the one-argument version, except the base class also receives "close_icon" and
          // the caller's tag.
          closeIconView.setOnClickListener(new OnClickListenerNo2Tap("close_icon", tag) {
            @Override
            public void onClick(View view) {
              super.onClick(view);
              action.run();
            }
          });
          UI.setTouchColorFilter(closeIconView);
        }
    }

    public void setBackAction(Runnable action) {
        if (action == null) {
            backIcons.setOnClickListener(null);
            // The click handler sits on the whole back area, but the touch tint is added to or
            // removed from the caret and the logo separately.
            UI.clearTouchColorFilter(backCaret);
            UI.clearTouchColorFilter(logoIconView);
        } else {
            backIcons.setOnClickListener(new OnClickListenerNo2Tap() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    action.run();
                }
            });
            UI.setTouchColorFilter(backCaret);
            UI.setTouchColorFilter(logoIconView);
        }
    }

    public void setBackAction(Runnable action, String tag) {
        if (action == null) {
            backIcons.setOnClickListener(null);
            UI.clearTouchColorFilter(backCaret);
            UI.clearTouchColorFilter(logoIconView);
        } else {
            // Like setBackAction(Runnable), but passes "back_icon" and the tag to the base class.
            backIcons.setOnClickListener(new OnClickListenerNo2Tap("back_icon", tag) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    action.run();
                }
            });
            UI.setTouchColorFilter(backCaret);
            UI.setTouchColorFilter(logoIconView);
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public String getText() {
        // Converts the title's CharSequence to a String on each call.
        return textView.getText().toString();
    }
}
