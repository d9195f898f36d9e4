/*
 * Inflates the toolbar layout into itself and keeps the navigation icon and title views for later
 * calls. The overflow offsets are read from dimension resources on every call and come back in
 * pixels for the current density.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;

/**
 * Title bar of an overlay window: an optional navigation icon, a title and the overflow button
 * ({@code R.id.more_button}), whose menu the owner places with the offsets given here.
 */
public class FreeToolbar extends LinearLayout {
    private final View navigationIcon;
    private final TextView titleText;

    public FreeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated children to the toolbar itself, so the findViewById
        // calls below can find them; they must come after this line.
        LayoutInflater.from(context).inflate(R.layout.widget_free_toolbar, this, true);
        navigationIcon = findViewById(R.id.navigation_icon);
        titleText = (TextView) findViewById(R.id.toolbar_title);
    }

    public void setNavigationEnabled(boolean enabled) {
        // GONE instead of INVISIBLE, so a hidden icon takes no space in the row.
        navigationIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /** Gap between the menu's right edge and the overflow button's right edge, in pixels. */
    public float getOverflowMenuOffsetX() {
        return getResources().getDimension(R.dimen.shade_menu_offset_x);
    }

    /** Vertical shift of the menu from the overflow button's bottom, in pixels. */
    public float getOverflowMenuOffsetY() {
        return getResources().getDimension(R.dimen.shade_menu_offset_y);
    }
}
