/*
 * Lets the user choose a tip amount with a SeekBar held between 3 and 50, or by typing it into a
 * DollarEditText, then reports accept or skip to the host activity. The shared GuaranteedTip is
 * mutated from three places: the slider listener (progress, progressMin, progressMax), the
 * keyboard action and the accept button (editorDollarAmount). The order is onAttach (which binds
 * the host as listener), then onCreate (which reads the tip from the arguments), then
 * onCreateView, which needs a non-null tip. The thumb bitmap is cached between slider updates,
 * recycled by hide() on pause, and rebuilt by show().
 */
package com.rensato.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.models.GuaranteedTip;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.DollarEditText;

/**
 * Lets the user pick a guaranteed tip with a slider or by typing an amount.
 */
public class GuaranteedTipSliderFragment extends Fragment {
    /**
     * Used as the label for analytics events and for both button click listeners.
     */
    public static String TAG = "GuaranteedTipSliderFragment";

    /**
     * Upper limit that the slider listener clamps to; the SeekBar's own maximum comes from the
     * layout and is read only for the marker position.
     */
    private final static int GT_SLIDER_MAX_VALUE = 50;
    private final static int GT_SLIDER_MIN_VALUE = 3;
    private final static int GT_SLIDER_DEFAULT_VALUE = 5;

    /**
     * Must be non-null by the time the view is built, because initializeViews reads its message
     * and the listeners write its fields; editorDollarAmount -1 means the slider value, not a
     * typed one, is current.
     */
    private GuaranteedTip guaranteedTip;
    /**
     * Never run here; it is handed unchanged to the host in both the confirm and skip callbacks.
     */
    private Runnable runnable;


    private Button gtAcceptButton;
    private Button gtDeclineButton;
    private TextView markMax;
    private Drawable gtDrawable = null;
    /**
     * One bitmap and its canvas are reused for every thumb redraw; both are null until the first
     * updateGtThumb call and again after clean().
     */
    private Bitmap gtThumbBitmap = null;
    private Canvas gtCanvas = null;
    private SeekBar slider;
    private TextView guaranteedText;
    private DollarEditText currentAmount;

    // required callback not available via fragment stack
    private OnGTSliderFragmentInteractionListener listener;

    private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
            // Clamping calls setProgress, which makes the SeekBar call back again with fromUser
            // false and the clamped value; for example, dragging to 1 re-enters with 3, which then
            // takes the update path below.
            if (progress < GT_SLIDER_MIN_VALUE) {
                seekBar.setProgress(GT_SLIDER_MIN_VALUE);
                return;
            } else if (progress > GT_SLIDER_MAX_VALUE) {
                seekBar.setProgress(GT_SLIDER_MAX_VALUE);
                return;
            }

            guaranteedTip.progress = progress;

            // Tracks the lowest and highest value reached during this session on the tip itself.
            if (guaranteedTip.progressMin > progress) {
                guaranteedTip.progressMin = progress;
            }
            if (guaranteedTip.progressMax < progress) {
                guaranteedTip.progressMax = progress;
            }

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    //update thumb
                    String text = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(progress, App.applicationContext.getCurrency()), App.applicationContext.getCurrency());

                    slider.setThumb(updateGtThumb(text));

                    //update value edittext
                    if (fromUser == true || progress == GT_SLIDER_MAX_VALUE || progress == GT_SLIDER_MIN_VALUE) {
                        currentAmount.setText(CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(guaranteedTip.getDollarAmount(), App.applicationContext.getCurrency()), App.applicationContext.getCurrency()));

                        //reset focus of currentAmount to remove any fractional digits
                        currentAmount.setFocusableInTouchMode(false);
                        // Turning focusability off drops the field's current focus; it is turned
                        // back on so the user can still tap into it.
                        currentAmount.setFocusable(false);
                        currentAmount.setFocusableInTouchMode(true);
                        currentAmount.setFocusable(true);

                        // A slider move replaces any typed amount, so the typed marker is reset.
                        guaranteedTip.editorDollarAmount = -1;
                    }
                }
            });
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tip
     * @return A new instance of fragment GuaranteedTipSliderFragment.
     */
    public static GuaranteedTipSliderFragment newInstance(GuaranteedTip tip) {
        GuaranteedTipSliderFragment fragment = new GuaranteedTipSliderFragment();

        // A null tip sets no arguments, so the tip must be supplied through setGuaranteedTip
        // before the view is created.
        if (tip != null) {
            Bundle args = new Bundle();
            args.putSerializable(GuaranteedTipSliderFragment.ARG_GUARANTEED_TIP, tip);
            fragment.setArguments(args);
        }

        return fragment;
    }

    private static final String ARG_GUARANTEED_TIP = "guaranteed_tip";

    public GuaranteedTipSliderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            guaranteedTip = (GuaranteedTip) getArguments().getSerializable(ARG_GUARANTEED_TIP);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is the only listener; a host that does not implement the interface
            // fails here at attach time.
            listener = (OnGTSliderFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnGTSliderFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.gt_slider_fragment, container, false);
        UI.applyCustomFont(fragmentView);
        initializeViews(fragmentView);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The view is hidden and the thumb bitmap recycled before pausing, so show() must run
        // before the slider is seen again.
        hide();
        super.onPause();
    }

    public void show() {
        // hide may have recycled the thumb bitmap, so the thumb is rebuilt before showing.
        slider.setThumb(updateGtThumb(CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(slider.getProgress(), App.applicationContext.getCurrency()), App.applicationContext.getCurrency())));
        // getView() is only valid once onCreateView has returned, and the same holds for hide().
        getView().setVisibility(View.VISIBLE);
    }

    public void hide() {
        getView().setVisibility(View.GONE);
        clean();
    }


    public void setGuaranteedTip(GuaranteedTip tip) {
        guaranteedTip = tip;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnGTSliderFragmentInteractionListener {
        void onGuaranteedTipConfirmed(GuaranteedTip tip, Runnable runnable);

        void onGuaranteedTipSkip(Runnable runnable);
    }

    /**
     * Binds every view and wires its listeners; it is called once from onCreateView and relies on
     * guaranteedTip already being set.
     */
    private void initializeViews(View fragmentView) {
        currentAmount = (DollarEditText) fragmentView.findViewById(R.id.guaranteed_tip_amount);
        currentAmount.setCurrencySymbol(CurrencyUtils.getCurrencySymbol(App.applicationContext.getCurrency()));

        guaranteedText = (TextView) fragmentView.findViewById(R.id.guaranteed_tip_text);
        // A null or empty message from the tip falls back to the default string resource.
        String text = guaranteedTip.message;
        if (text == null || text.length() < 1) {
            text = getResources().getString(R.string.guarantee_tip_text);
        }
        guaranteedText.setText(text);

        slider = (SeekBar) fragmentView.findViewById(R.id.guaranteed_tip_slider);
        slider.setVisibility(View.VISIBLE);
        slider.setOnSeekBarChangeListener(sliderListener);
        // If this changes the progress, the listener fires with fromUser false; the thumb, edit
        // text and tip progress are then set explicitly below so all three hold the default either
        // way.
        slider.setProgress(GT_SLIDER_DEFAULT_VALUE);

        String textGuaranteedTip = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(GT_SLIDER_DEFAULT_VALUE, App.applicationContext.getCurrency()), App.applicationContext.getCurrency());
        slider.setThumb(updateGtThumb(textGuaranteedTip));

        currentAmount.setText(textGuaranteedTip);
        guaranteedTip.progress = GT_SLIDER_DEFAULT_VALUE;

        //set marker positions
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int padding_in_px = slider.getPaddingRight();
        int thumbPad = 0;
        if (this.gtThumbBitmap != null) {
            // thumbPad stays 0 if no thumb bitmap has been built yet.
            thumbPad = (int) (this.gtThumbBitmap.getWidth() / 4);
        }

        markMax = (TextView) fragmentView.findViewById(R.id.guaranteed_tip_max_marker);
        textGuaranteedTip = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(GT_SLIDER_MAX_VALUE, App.applicationContext.getCurrency()), App.applicationContext.getCurrency());
        markMax.setText("|\n" + textGuaranteedTip);

        // The left padding places the max marker at the right fraction of the screen width; for
        // example, a width of 1080, a padding of 40, getMax() of 50 and a thumb 120 wide give
        // (1000*50)/50 + 40 - 30 = 1010 px. Multiplying before dividing keeps the integer math
        // exact.
        markMax.setPadding(((metrics.widthPixels - padding_in_px * 2) * GT_SLIDER_MAX_VALUE) / slider.getMax() + padding_in_px - thumbPad, 0, 0, 0);

        gtAcceptButton = (Button) fragmentView.findViewById(R.id.gt_accept);
        gtAcceptButton.setOnClickListener(confirmButtonClickListener);

        gtDeclineButton = (Button) fragmentView.findViewById(R.id.gt_skip);
        gtDeclineButton.setOnClickListener(skipButtonClickListener);

        currentAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null action with no key event carries nothing to act on, so it is ignored.
                if (actionId == EditorInfo.IME_NULL && event == null) {
                    return false;
                }

                // Only Done, or an Enter key-down, submits the typed amount.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    int value = GuaranteedTipSliderFragment.this.getEnteredGTAmount(v.getText().toString());

                    if (value == -1 || value < GT_SLIDER_MIN_VALUE || value > GT_SLIDER_MAX_VALUE) {
                        // An unreadable or too-small value snaps the slider to 3 and a too-large
                        // one to 50; for example, "$2.5" parses to -1 and gives 3, and "$80" gives
                        // 50.
                        int progress = GT_SLIDER_MAX_VALUE;
                        //set progress to closest value
                        if (value < GT_SLIDER_MIN_VALUE) {
                            progress = GT_SLIDER_MIN_VALUE;
                        } else if (value <= GT_SLIDER_MAX_VALUE) {
                            progress = GT_SLIDER_DEFAULT_VALUE;
                        }

                        // Cleared before setProgress, so that the slider value, not the rejected
                        // text, is what stays current.
                        guaranteedTip.editorDollarAmount = -1;

                        //update slider
                        slider.setProgress(progress);

                        //update value edittext
                        currentAmount.setText(CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(progress, App.applicationContext.getCurrency()), App.applicationContext.getCurrency()));
                        showAmountLimits();

                        return false;
                    }

                    // A value within 3 to 50 is stored as typed and confirmed at once, without
                    // touching the slider.
                    guaranteedTip.editorDollarAmount = value;

                    listener.onGuaranteedTipConfirmed(guaranteedTip, runnable);
                }

                // Returning false leaves the key event unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });

        currentAmount.setOnEditTextImeBackListener(new DollarEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(DollarEditText ctrl, String text) {
                // Backing out of the keyboard throws away unconfirmed typing and restores the
                // tip's current amount.
                ctrl.setText(CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(guaranteedTip.getDollarAmount(), App.applicationContext.getCurrency()), App.applicationContext.getCurrency()));
            }
        });

        AnalyticsService.trackEvent("guaranteed_slider_viewed", TAG);
    }

    /**
     * The drawable is painted onto the bitmap only when the bitmap is created; each call paints a
     * white band over the bottom quarter to cover the previous amount, then writes the new text
     * there. Every returned BitmapDrawable wraps the same bitmap, so recycling it in clean()
     * affects all of them.
     */
    private BitmapDrawable updateGtThumb(String text) {
        if (gtThumbBitmap == null) {
            gtDrawable = getResources().getDrawable(R.drawable.slider_thumb);
            gtThumbBitmap = Bitmap.createBitmap(gtDrawable.getIntrinsicWidth(), gtDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            gtCanvas = new Canvas(gtThumbBitmap);
            gtDrawable.setBounds(0, 0, gtCanvas.getWidth(), gtCanvas.getHeight());
            gtDrawable.draw(gtCanvas);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        //create a gt thumb, a rectangular bottom with amount text
        Rect textBounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.default_text_color));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.gt_slider_text));

        // The measured text size is used to center the text horizontally and to place its baseline
        // near the bottom band.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        gtCanvas.drawRect(1, gtCanvas.getHeight() - gtCanvas.getHeight() / 4, gtCanvas.getWidth() - 1, gtCanvas.getHeight() - 1, paint);
        // For a canvas 100 high and text 20 high, the baseline is 100 - (50 - 20)/4 = 93, within
        // the white band from 75 to 99.
        gtCanvas.drawText(text, (gtCanvas.getWidth() - textBounds.width()) / 2, gtCanvas.getHeight() - (gtCanvas.getHeight() / 2 - textBounds.height()) / 4, textPaint);

        return new BitmapDrawable(getResources(), gtThumbBitmap);
    }

    /**
     * The first character is dropped as the currency sign, and the rest must be all digits. "$12"
     * gives 12. "$12.50", "$" and "" give -1. A digit run beyond int range gives
     * Integer.MAX_VALUE.
     */
    private int getEnteredGTAmount(String text) {
        String amountOnly;

        if (text != null && text.length() > 1) {
            //trim first sign which should be a currency sign
            amountOnly = text.substring(1);
            if (TextUtils.isDigitsOnly(amountOnly)) {
                try {
                    return Integer.parseInt(amountOnly);
                } catch (NumberFormatException e) {
                    // Integer.MAX_VALUE is above the upper limit, so both callers treat an
                    // overflowing entry as too large rather than as unreadable.
                    return Integer.MAX_VALUE;
                }
            }
        }

        return -1;
    }

    /** Tells the user the amounts the slider allows. */
    private void showAmountLimits() {
        String curr = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(GT_SLIDER_MIN_VALUE, App.applicationContext.getCurrency()), App.applicationContext.getCurrency());

        String curr2 = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(GT_SLIDER_MAX_VALUE, App.applicationContext.getCurrency()), App.applicationContext.getCurrency());

        // The message resource is filled with the formatted minimum and maximum, in that order.
        App.showToast(getString(R.string.guarantee_enter_error, curr, curr2), Toast.LENGTH_LONG);
    }

    /**
     * Releasing the bitmap and canvas makes the next updateGtThumb call rebuild them from the
     * drawable.
     */
    private void clean() {
        if (this.gtThumbBitmap != null) {
            this.gtDrawable = null;
            // The check avoids recycling a bitmap that was already recycled elsewhere.
            if (gtThumbBitmap.isRecycled() == false) {
                this.gtThumbBitmap.recycle();
            }
            this.gtThumbBitmap = null;
            this.gtCanvas = null;
        }
    }

    OnClickListenerNo2Tap confirmButtonClickListener = new OnClickListenerNo2Tap("guarantee_button", TAG) {

        @Override
        public void onClick(View view) {
            super.onClick(view);

            // The amount comes from the text field, not the slider.
            int value = getEnteredGTAmount(GuaranteedTipSliderFragment.this.currentAmount.getText().toString());

            // A typed value outside the slider limits is not confirmed. -1 (nothing typed that
            // parses) is stored as it is, and the slider's value is used.
            if (value != -1 && (value < GT_SLIDER_MIN_VALUE || value > GT_SLIDER_MAX_VALUE)) {
                showAmountLimits();
                return;
            }

            // Either the typed amount or -1 is stored; the host receives the tip and the runnable
            // together.
            guaranteedTip.editorDollarAmount = value;
            listener.onGuaranteedTipConfirmed(guaranteedTip, runnable);
        }
    };

    OnClickListenerNo2Tap skipButtonClickListener = new OnClickListenerNo2Tap("guarantee_tip_skip_button", TAG) {

        @Override
        public void onClick(View view) {
            super.onClick(view);

            // The fragment gives up its tip before notifying the host, which receives only the
            // runnable.
            guaranteedTip = null;
            listener.onGuaranteedTipSkip(runnable);
        }
    };

}
