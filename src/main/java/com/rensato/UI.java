package com.rensato;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.rensato.impl.App;

/**
 * App-wide fonts, touch feedback and main-thread posting.
 */
public class UI {
    public static final Typeface fontRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface fontSemibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface fontBold = Typeface.create("sans-serif", Typeface.BOLD);

    private static final int TOUCH_OVERLAY = 0x33000000;
    /** Multiplied over an image: unchanged normally, darker while pressed. */
    private static final ColorStateList TOUCH_TINT = new ColorStateList(
            new int[][]{{android.R.attr.state_pressed}, {}},
            new int[]{Color.GRAY, Color.WHITE});

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void invokeLater(Runnable runnable) {
        handler.post(runnable);
    }

    public static void invokeLater(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public static void invokeLaterRemove(int what) {
        handler.removeMessages(what);
    }

    public static void applyCustomFont(Activity activity) {
        applyCustomFont(activity.getWindow().getDecorView());
    }

    /**
     * Gives every TextView under the view the regular font, keeping its bold/italic style. Views
     * a screen already set to the light, semibold or bold font keep it.
     */
    public static void applyCustomFont(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyCustomFont(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface = textView.getTypeface();
            if (typeface == fontLight || typeface == fontSemibold || typeface == fontBold) {
                return;
            }
            textView.setTypeface(fontRegular, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
        }
    }

    /** Darkens the image while it (or the clickable view holding it) is pressed. */
    public static void setTouchColorFilter(ImageView imageView) {
        imageView.setImageTintMode(PorterDuff.Mode.MULTIPLY);
        imageView.setImageTintList(TOUCH_TINT);
    }

    public static void clearTouchColorFilter(ImageView imageView) {
        imageView.setImageTintList(null);
    }

    /** A background of the given colour that darkens while the view is pressed. */
    public static void applyIconBackground(View view, int colorRes) {
        int color = view.getResources().getColor(colorRes);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new LayerDrawable(
                new Drawable[]{new ColorDrawable(color), new ColorDrawable(TOUCH_OVERLAY)}));
        background.addState(new int[0], new ColorDrawable(color));
        view.setBackground(background);
    }

    public static void disableIconBackground(View view) {
        view.setBackground(null);
    }

    public static Bitmap getIconifyBitmap(String icon, int colorRes, int dimenRes) {
        IconDrawable drawable = new IconDrawable(App.getContext(), icon).colorRes(colorRes).sizeRes(dimenRes);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Dims the text view while it is touched; its click listener still fires. */
    public static void textViewTouchListener(TextView textView) {
        textView.setOnTouchListener(dimWhileTouched(textView));
    }

    /** Dims the text view while the view is touched; the view's click listener still fires. */
    public static void applyTouchWithTextView(View view, TextView textView) {
        view.setOnTouchListener(dimWhileTouched(textView));
    }

    private static View.OnTouchListener dimWhileTouched(final TextView textView) {
        return (v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                textView.setAlpha(0.5f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                textView.setAlpha(1f);
            }
            return false;
        };
    }

    /**
     * Sizes a list inside a ScrollView to show all its rows (the list cannot scroll there).
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, count - 1);
        listView.setLayoutParams(params);
    }

    /** True when the text fits on one line within the view's width. */
    public static boolean isTextFitsView(TextView textView, String text) {
        int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        return textView.getPaint().measureText(text) <= available;
    }
}
