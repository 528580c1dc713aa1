/*
 * A focusable navigation button with an icon and a text whose colour and icon follow one of three
 * states. The three icons come from XML attributes in the constructor, and the child views are
 * only looked up in onFinishInflate. Text set before that point is kept in a field and applied
 * there.
 */
package com.obnoro.tvbrowser.fragment.playhistory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.util.BrowserUtils;

/**
 * Play History Fragment 的导航按钮
 */
public class PlayHistoryNavigationButton extends LinearLayout {


    /**
     * 导航按钮的状态
     */
    public enum ButtonState {
        NORMAL, FOCUS, SELECTED
    }

    private CharSequence text;

    private Drawable normalIcon;
    private Drawable focusIcon;
    private Drawable selectedIcon;

    private TextView textView;
    private ImageView iconView;

    public PlayHistoryNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PlayHistoryNavigationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Reads the normal, focus and selected icons from the PlayHistoryNavigationButton styleable
     * and recycles the TypedArray before inflating the child layout. A missing attribute leaves
     * that icon null, so setState shows no image for that state.
     */
    private void initView(Context context, AttributeSet attrs){

        setBackgroundResource(R.drawable.natvigation_btn_selector);

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.PlayHistoryNavigationButton);

        normalIcon = ta.getDrawable(R.styleable.PlayHistoryNavigationButton_icon_normal);
        focusIcon = ta.getDrawable(R.styleable.PlayHistoryNavigationButton_icon_focus);
        selectedIcon = ta.getDrawable(R.styleable.PlayHistoryNavigationButton_icon_selected);

        ta.recycle();

        inflate(getContext(), R.layout.navigation_button_layout, this);
    }

    /**
     * textView and iconView stay null until this runs, so setState must not be called earlier. The
     * method ends by applying the NORMAL state.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textView = (TextView) findViewById(R.id.text);
        iconView = (ImageView) findViewById(R.id.icon);

        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BrowserUtils.scaleFactor * 46);

        int padding = (int) (BrowserUtils.scaleFactor * 4);

        // With scaleFactor 2 the icon is 112 px wide, with 8 px padding and a 40 px gap before the
        // 92 px text.
        int width = (int) (BrowserUtils.scaleFactor * 56);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) (BrowserUtils.scaleFactor * 20);
        iconView.setLayoutParams(params);
        iconView.setPadding(padding, padding, padding, padding);
        setState(ButtonState.NORMAL);
    }

    /**
     * 设置当前导航按钮的状态
     * @param state 状态
     */
    public void setState(ButtonState state) {
        // NORMAL gives grey text, FOCUS white and SELECTED blue, each paired with the icon read
        // for that state.
        if (state.equals(ButtonState.NORMAL)) {
            textView.setTextColor(0xffC9C9C9);
            iconView.setImageDrawable(normalIcon);
        } else if (state.equals(ButtonState.FOCUS)) {
            textView.setTextColor(0xffffffff);
            iconView.setImageDrawable(focusIcon);
        } else if (state.equals(ButtonState.SELECTED)) {
            textView.setTextColor(0xff0E70C4);
            iconView.setImageDrawable(selectedIcon);
        }
    }

    /**
     * Before inflation the text is kept in the field for onFinishInflate. Afterwards it goes
     * straight to the TextView and the field is not updated, so toString can show older text.
     */
    public void setText(CharSequence text) {
        if (textView == null) {
            this.text = text;
        } else {
            textView.setText(text);
        }
    }

    @Override
    public String toString() {
        return "PlayHistoryNavigationButton{" +
                "mText='" + text + '\'' +
                '}';
    }
}
