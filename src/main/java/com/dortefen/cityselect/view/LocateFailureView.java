/*
 * Shows a one-line message with an optional bold action button to its right, in a full-width row
 * 24dp high. initView builds both children once; setContent fills them, and setTitle shows the
 * message alone.
 */
package com.dortefen.cityselect.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.host.app.main.R;
import com.dortefen.utils.DensityUtil;

public class LocateFailureView extends LinearLayout {

    private TextView titleView;
    private TextView actionView;

    public LocateFailureView(Context context) {
        this(context, null);
    }

    public LocateFailureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocateFailureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        int height = DensityUtil.dip2px(context, 24);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(getContext());
        // Width 0 with weight 1 gives the title all the space the button does not use. A long
        // title is then limited to one line instead of pushing the button out of the row.
        LayoutParams titleParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.weight = 1;
        titleView.setLayoutParams(titleParams);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(13);
        titleView.setMaxLines(1);
        addView(titleView);

        actionView = new TextView(getContext());
        // The button matches the 24dp row height, sits 5dp from the title and has 8dp of
        // horizontal padding.
        int actionHeight = DensityUtil.dip2px(getContext(), 24);
        int actionLeftMargin = DensityUtil.dip2px(getContext(), 5);
        int actionHPadding = DensityUtil.dip2px(getContext(), 8);
        LayoutParams actionParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, actionHeight);
        actionParams.setMargins(actionLeftMargin, 0, 0, 0);
        actionView.setLayoutParams(actionParams);
        actionView.setPadding(actionHPadding, 0, actionHPadding, 0);
        actionView.setBackgroundResource(R.drawable.action_background);
        actionView.setTextColor(Color.parseColor("#FFFFFF"));
        actionView.setTextSize(13);
        actionView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        actionView.setGravity(Gravity.CENTER);
        addView(actionView);
    }

    public void setTitle(String title) {
        setContent(title, null, null);
    }

    public void setContent(String title, String confirm, OnClickListener listener) {
        titleView.setText(title);
        // The button shows only for a non-empty confirm string. An empty string hides it but still
        // replaces its text, while null hides it and leaves the old text.
        actionView.setVisibility(TextUtils.isEmpty(confirm) ? View.GONE : View.VISIBLE);
        if(confirm != null) {
            actionView.setText(confirm);
        }
        // A null listener leaves any earlier listener attached, so setTitle hides the button
        // without removing its click handler.
        if(listener != null) {
            actionView.setOnClickListener(listener);
        }
    }
}
