/*
 * Builds a vertical list of text rows inside a ScrollView in code and shows it in a focusable
 * PopupWindow under an anchor. The window lives in a static field, so show() first closes any
 * earlier one and dismiss() can be called from anywhere. Each row carries its item's id and
 * listener, and a row tap does not close the window by itself.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of choices that drops down from an anchor. Only one is shown at a time. Each row's view
 * id is its item id, so one click listener can tell the rows apart.
 */
public class WheelPopup {

    public static class WheelItem {
        /**
         * Becomes the row's view id, which the item's listener can read from the clicked view.
         */
        final int id;
        final String text;
        final View.OnClickListener listener;

        public WheelItem(int id, String text, View.OnClickListener listener) {
            this.id = id;
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * Static, so there is one list window for the whole process, and it keeps a reference to the
     * anchor's context until dismiss() clears it.
     */
    private static PopupWindow popup;

    /** Shows the items below the anchor, moved down by yOffset pixels (up when negative). */
    public static void show(View anchor, int yOffset, ArrayList<WheelItem> items) {
        // Closes and forgets any list already open before building the new one.
        dismiss();
        float density = anchor.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(anchor.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (WheelItem item : items) {
            TextView row = new TextView(anchor.getContext());
            row.setId(item.id);
            row.setText(item.text);
            row.setTextColor(0xFF212121);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp side padding, 8 dp top and bottom padding and a 48 dp minimum row height; at
            // density 2 that is 32 px, 16 px and 96 px.
            int pad = (int) (16 * density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setMinHeight((int) (48 * density));
            row.setOnClickListener(item.listener);
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(anchor.getContext());
        scroll.addView(list);
        // Matches the anchor's width; an anchor not laid out yet (width 0) makes the list as wide
        // as allowed instead.
        int width = anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        // Focusable together with outside-touchable, so the back key or a touch outside closes the
        // list.
        popup = new PopupWindow(scroll, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, 0, yOffset);
    }

    public static void dismiss() {
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }
}
