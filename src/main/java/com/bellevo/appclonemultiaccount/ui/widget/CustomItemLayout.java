/*
 * Row widget inflated from a layout, with a title plus an optional subtitle, detail image, radio
 * button and check box, each switched on by an XML attribute. The constructor first reads every
 * attribute into fields, then calls initView, which inflates the row and applies them; that order
 * is what lets initView see the values. After construction, only the subtitle can be changed,
 * through setSubtitle. Parts that are not enabled are hidden with GONE.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;

public class CustomItemLayout extends LinearLayout {
    private boolean showDetail = false;
    private boolean showRadio = false;
    private boolean showCheckBox = false;
    /**
     * Like the other flags, it is false unless the attribute sets it, so every optional part
     * starts hidden.
     */
    private boolean showSubtitle;
    private String title;
    private String subtitle;

    private View contentView;
    private View detailView;
    private TextView titleView;
    private TextView subtitleView;
    private RadioButton radioButton;
    private CheckBox checkBox;

    /**
     * Fixed white title colour, which overrides any colour the layout gives the title view.
     */
    private static final int titleColor = Color.parseColor("#ffffff");

    public CustomItemLayout(Context context) {
        this(context, null);
    }

    public CustomItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only the XML attribute set is read here; defStyleAttr is not passed, so theme styles for
        // this view are not consulted.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CustomMyItemLayout);
        int typedCount = typedArray.getIndexCount();
        for (int i = 0; i < typedCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.CustomMyItemLayout_itemTitle:
                    title = typedArray.getString(attr);
                    break;
                case R.styleable.CustomMyItemLayout_itemSubtitle:
                    subtitle = typedArray.getString(attr);
                    break;
                case R.styleable.CustomMyItemLayout_showSubtitle:
                    showSubtitle = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.CustomMyItemLayout_showDetail:
                    showDetail = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.CustomMyItemLayout_showRadio:
                    showRadio = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.CustomMyItemLayout_showCheckBox:
                    showCheckBox = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout itself, so contentView is this view
        // and the lookups below search its new children.
        contentView = inflater.inflate(2130968708, this, true);
        detailView = contentView.findViewById(R.id.detail_image);
        titleView = (TextView) contentView.findViewById(2131624430);
        subtitleView = (TextView) contentView.findViewById(R.id.subtitle_text);
        radioButton = (RadioButton) contentView.findViewById(R.id.radio_btn);
        checkBox = (CheckBox) contentView.findViewById(R.id.check_box);

        titleView.setTextColor(titleColor);

        // An empty or missing title leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // Reuses setSubtitle so that construction applies the same empty check.
        setSubtitle(subtitle);

        // show or hide
        subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
        // GONE rather than INVISIBLE, so hidden parts take up no space in the row.
        detailView.setVisibility(showDetail ? View.VISIBLE : View.GONE);
        radioButton.setVisibility(showRadio ? View.VISIBLE : View.GONE);
        checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty string is ignored, so the subtitle cannot be cleared this way. Visibility is
     * untouched, so a subtitle hidden by showSubtitle stays hidden after this call.
     */
    public void setSubtitle(String str) {
        if (!TextUtils.isEmpty(str)) {
            subtitleView.setText(str);
        }
    }
}
