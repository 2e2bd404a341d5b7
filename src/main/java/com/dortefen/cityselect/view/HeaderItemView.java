/*
 * Builds in code a 26dp-high chip holding an optional one-character badge followed by a title. All
 * three constructors reach initView, which adds the badge first and the title second. setContent
 * then shows or hides the badge and adjusts the title's margins to suit.
 */
package com.dortefen.cityselect.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.host.app.main.R;
import com.dortefen.utils.DensityUtil;

public class HeaderItemView extends LinearLayout {

    private TextView iconView;
    private TextView titleView;

    public HeaderItemView(Context context) {
        this(context, null);
    }

    public HeaderItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Height is fixed at 26dp while the width wraps its children.
        int height = DensityUtil.dip2px(context, 26);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        setBackgroundResource(R.drawable.chip_background);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The badge is a 16dp square with a 5dp margin on every side and shows centred bold 10sp
        // text.
        iconView = new TextView(getContext());
        int size = DensityUtil.dip2px(getContext(), 16);
        int padding = DensityUtil.dip2px(getContext(), 5);
        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.setMargins(padding, padding, padding, padding);
        iconView.setLayoutParams(layoutParams);
        iconView.setBackgroundResource(R.drawable.icon_background);
        iconView.setTextColor(Color.parseColor("#C0FFFFFF"));
        iconView.setTextSize(10);
        iconView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        iconView.setGravity(Gravity.CENTER);
        addView(iconView);

        titleView = new TextView(getContext());
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(13);
        addView(titleView);
    }

    public void setTitle(String title) {
        setContent(title, null);
    }

    /**
     * A null icon hides the badge with GONE, so it takes no space; its previous text is kept but
     * not shown.
     */
    public void setContent(String title, Character icon) {
        boolean hasIcon = (icon != null);

        if(hasIcon) {
            iconView.setText(icon.toString());
        }
        iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);

        LayoutParams titleParams = (LayoutParams) titleView.getLayoutParams();
        int leftMargin = DensityUtil.dip2px(getContext(), 16);
        int rightMargin = DensityUtil.dip2px(getContext(), 10);
        // Without an icon, the title gets 16dp on both sides. With one, the left margin is 0
        // because the badge's own 5dp right margin already sits before it, and the right margin is
        // 10dp.
        titleParams.setMargins(hasIcon ? 0 : leftMargin, 0, hasIcon ? rightMargin : leftMargin, 0);
        titleView.setText(title);
    }
}
