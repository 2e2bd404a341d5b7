/*
 * Shows a 26dp chip holding a small progress spinner followed by a label. The constructors only
 * set up the empty container; setTitleAndIcon inflates the spinner from the locating_progress
 * layout and adds both children.
 */
package com.dortefen.cityselect.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.host.app.main.R;
import com.dortefen.utils.DensityUtil;

public class LocatingView extends LinearLayout {

    public LocatingView(Context context) {
        this(context, null);
    }

    public LocatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        int height = DensityUtil.dip2px(context, 26);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        setBackgroundResource(R.drawable.chip_background);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Each call appends another spinner and label rather than replacing earlier ones.
     */
    public void setTitleAndIcon(String title) {
        // The view is inflated with a null root, so the layout's own root params are not applied,
        // and the params set below take effect.
        ProgressBar progressBar = (ProgressBar) inflate(getContext(), R.layout.locating_progress, null);
        int size = DensityUtil.dip2px(getContext(), 16);
        int padding = DensityUtil.dip2px(getContext(), 5);
        LayoutParams layoutParams = new LayoutParams(size, size);
        // The left margin is 10dp, twice the other 5dp sides, and the label's 10dp right margin
        // mirrors it at the far end.
        layoutParams.setMargins(padding * 2, padding, padding, padding);
        progressBar.setLayoutParams(layoutParams);
        addView(progressBar);

        TextView textView = new TextView(getContext());
        int rightMargin = DensityUtil.dip2px(getContext(), 10);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0,0,rightMargin,0);
        textView.setLayoutParams(textParams);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setTextSize(13);
        textView.setText(title);
        addView(textView);
    }
}
