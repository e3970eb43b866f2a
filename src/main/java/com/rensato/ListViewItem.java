/*
 * Configurable list row. Public fields and setters describe the text, hint, left icon (drawable or
 * Iconify text), image, checkmark, right text and an optional trash action. onPrepareView copies
 * that state onto the view the adapter supplies. Each optional child is explicitly shown or hidden
 * on every call, because the view may last have been prepared for another row. Constructors choose
 * the id, enabled flag and extra for ListViewItemBase and resolve the default colours through
 * App's context.
 */
package com.rensato;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.impl.App;
import com.rensato.passenger.R;
import com.joanzapata.iconify.Iconify;

public class ListViewItem extends ListViewItemBase {

    /**
     * In mLeftIconId, mLeftIconTextSize, imageId and mRightTextSize, -1 means unset, and
     * onPrepareView skips the matching part.
     */
    public int mLeftIconId = -1;
    public String mLeftIconAsString = null;
    public float mLeftIconTextSize = -1;
    public boolean mHaveCheckmark = false;
    public boolean mChecked = false;
    public boolean mGreyedOut = false;
    public String mText;
    public String mHint;
    /**
     * The initializer holds a resource id rather than a colour, but every constructor overwrites
     * both mTextColor and mHintColor with resolved colour values.
     */
    public int mTextColor = R.color.default_text_color;
    public int mHintColor = Color.BLACK;
    public boolean mStrikesOut = false;
    public boolean mTextBold = false;
    public String mRightText = null;
    public int imageId = -1;
    public float mRightTextSize = -1;

    /**
     * Called from the trash icon's click listener with this row's own item as the argument.
     */
    public interface TrashAction {
        void run(ListViewItem item);
    }

    public TrashAction mTrashAction = null;

    @Override
    public int getLayoutId() {
        return R.layout.list_view_item;
    }

    @Override
    public void onPrepareView(View v) {

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.list_view_item_text_layout);

        TextView textView = (TextView) v.findViewById(R.id.list_view_item_text);
        if (mText != null) {
            textView.setText(mText);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        TextView hintView = (TextView) v.findViewById(R.id.list_view_item_hint);
        if (mHint != null) {
            hintView.setText(mHint);
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }

        // Bold uses UI.fontSemibold when it is loaded, otherwise a bold style of the current
        // typeface. Non-bold uses UI.fontLight or a NORMAL style, so a reused view never keeps the
        // previous row's weight.
        if (mTextBold) {
            if (UI.fontSemibold != null) {
                textView.setTypeface(UI.fontSemibold);
            } else {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
        } else {
            if (UI.fontLight != null) {
                textView.setTypeface(UI.fontLight);
            } else {
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
            }
        }

        // Colours are set before the grey-out check, so mGreyedOut overrides both the text and
        // hint colours with gray.
        textView.setTextColor(mTextColor);

        hintView.setTextColor(mHintColor);


        if (mGreyedOut) {
            textView.setTextColor(App.getContext().getResources().getColor(R.color.gray));
            hintView.setTextColor(App.getContext().getResources().getColor(R.color.gray));
        }
        if (mStrikesOut) {
            // OR-ing adds strike-through while keeping the other paint flags already on the text
            // view.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            hintView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        TextView leftIconAsTextView = (TextView) v.findViewById(R.id.list_view_item_left_icon_as_text);
        // The string goes through Iconify.addIcons, which turns icon tokens in the text into
        // glyphs. The size in sp applies only when it has been set.
        if (mLeftIconAsString != null) {
            leftIconAsTextView.setText(mLeftIconAsString);
            Iconify.addIcons(leftIconAsTextView);

            if (mLeftIconTextSize != -1) {
                leftIconAsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mLeftIconTextSize);
            }
            leftIconAsTextView.setVisibility(View.VISIBLE);
        } else {
            leftIconAsTextView.setVisibility(View.GONE);
        }

        ImageView leftIcon = (ImageView) v.findViewById(R.id.list_view_item_left_icon);
        // Set independently of the text icon above, so both left icons show if both fields are
        // set.
        if (mLeftIconId != -1) {
            leftIcon.setImageResource(mLeftIconId);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            leftIcon.setVisibility(View.GONE);
        }

        final ImageView imageicon = (ImageView) v.findViewById(R.id.list_view_item_image);
        imageicon.setVisibility(this.imageId != -1 ? View.VISIBLE : View.GONE);
        if (this.imageId != -1) {
            imageicon.setImageResource(this.imageId);
        }

        CheckedTextView rightCheckMaker = (CheckedTextView) v.findViewById(R.id.list_view_item_right_checkmark);
        // The checkmark shows only after setChecked has been called, because that method also sets
        // mHaveCheckmark.
        if (mHaveCheckmark) {
            rightCheckMaker.setChecked(mChecked);
            rightCheckMaker.setVisibility(View.VISIBLE);
        } else {
            rightCheckMaker.setVisibility(View.GONE);
        }

        TextView rightText = (TextView) v.findViewById(R.id.list_view_item_right_text);
        if (mRightText != null) {
            rightText.setText(mRightText);
            Iconify.addIcons(rightText);

            if (mRightTextSize != -1) {
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mRightTextSize);
            }
            rightText.setVisibility(View.VISIBLE);
        } else {
            rightText.setVisibility(View.GONE);
        }

        ImageView rightTrashIcon = (ImageView) v.findViewById(R.id.list_view_item_trash_icon);

        // The background is applied to the trash icon on every call, whether or not the icon is
        // then shown.
        UI.applyIconBackground(rightTrashIcon, R.color.background);

        if (mTrashAction != null) {
            rightTrashIcon.setVisibility(View.VISIBLE);
            // Runs through OnClickListenerNo2Tap, so a second tap within 250 ms is ignored before
            // the action receives this item.
            rightTrashIcon.setOnClickListener(new OnClickListenerNo2Tap() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    mTrashAction.run(ListViewItem.this);
                }
            });
        } else {
            rightTrashIcon.setVisibility(View.GONE);
        }


        // Anchors the text block right of the first visible element among the text icon, the
        // drawable icon and the trash icon, in that order. If none is visible, no rule is added
        // here.
        if (leftIconAsTextView.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.list_view_item_left_icon_as_text);
            layout.setLayoutParams(params);
        } else if (leftIcon.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.list_view_item_left_icon);
            layout.setLayoutParams(params);
        } else if (rightTrashIcon.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.list_view_item_trash_icon);
            layout.setLayoutParams(params);
        }
    }

    /**
     * Constructors without an id make a disabled row with id -1 and no extra; constructors that
     * take an id make an enabled row.
     */
    public ListViewItem(String text, String hint) {
        super(-1, false, null);
        mText = text;
        mHint = hint;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public ListViewItem(String text) {
        super(-1, false, null);
        mText = text;
        mHint = null;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public ListViewItem(String text, String hint, int id) {
        super(id, true, null);
        mText = text;
        mHint = hint;
        // This form always uses the double-arrow drawable as its left icon.
        mLeftIconId = R.drawable.ic_double_arrow_right;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public ListViewItem(String text, String hint, int id, int iconId) {
        super(id, true, null);
        mText = text;
        mHint = hint;
        mLeftIconId = iconId;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public ListViewItem(String text, String hint, int id, int iconId, Object arg) {
        super(id, true, arg);
        mText = text;
        mHint = hint;
        mLeftIconId = iconId;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public ListViewItem(String text, String hint, int id, int iconId, int imageId, Object arg) {
        super(id, true, arg);
        mText = text;
        mHint = hint;
        mLeftIconId = iconId;
        this.imageId = imageId;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    /**
     * Uses a text icon and sets mLeftIconId to -1, so no drawable icon shows beside the Iconify
     * text.
     */
    public ListViewItem(String text, String hint, int id, String iconText, Object arg) {
        super(id, true, arg);
        mText = text;
        mHint = hint;
        mLeftIconId = -1;
        mLeftIconAsString = iconText;
        mTextColor = App.getContext().getResources().getColor(R.color.default_text_color);
        mHintColor = App.getContext().getResources().getColor(R.color.default_text_color);
    }

    public void setLeftIcon(int imageId) {
        this.mLeftIconId = imageId;
    }

    public void setLeftIconTextSize(float size) {
        this.mLeftIconTextSize = size;
    }

    /**
     * Calling this, even with false, makes the checkmark view appear.
     */
    public void setChecked(boolean checked) {
        mHaveCheckmark = true;
        mChecked = checked;
    }

    public void setGreyedOut(boolean greyedOut) {
        mGreyedOut = greyedOut;
    }

    public void setStrikesOut(boolean strikesOut) {
        mStrikesOut = strikesOut;
    }

    public void setTrashAction(TrashAction action) {
        mTrashAction = action;
    }

    public void setTextBold(boolean bold) {
        mTextBold = bold;
    }

    /**
     * Takes a colour resource id and stores the resolved colour, because onPrepareView passes the
     * stored value straight to setTextColor.
     */
    public void setTextColorById(int id) {
        mTextColor = App.getContext().getResources().getColor(id);
    }

    public void setHintColorById(int id) {
        mHintColor = App.getContext().getResources().getColor(id);
    }

    public void setRightText(String rightText) {
        mRightText = rightText;
    }

    public void setRightTextSize(float size) {
        this.mRightTextSize = size;
    }
}
