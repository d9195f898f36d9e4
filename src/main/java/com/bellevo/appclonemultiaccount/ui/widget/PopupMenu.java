/*
 * Makes itself the click listener of each child of the menu view that has an id, and wraps the
 * view in a focusable PopupWindow. A tap closes the window and then goes to the owner's listener.
 * The owner sets the listener and calls showAt with an anchor; isShowing and dismiss pass straight
 * through to the window.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Overflow menu: a PopupWindow holding the given layout, whose children with ids are the items.
 * A tap on an item closes the menu and reports the item's view.
 */
public class PopupMenu implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private final PopupWindow popupWindow;
    private OnItemClickListener onItemClickListener;

    public PopupMenu(ViewGroup menuView) {
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View item = menuView.getChildAt(i);
            // Children with no id get no listener, so a tap on them does nothing and the menu
            // stays open.
            if (item.getId() != View.NO_ID) {
                item.setOnClickListener(this);
            }
        }
        // The last argument makes the window focusable, so it receives key events such as back
        // while it shows.
        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside or the back key close the menu.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /** Shows the menu below the anchor, moved by x and y pixels. */
    public void showAt(View anchor, int x, int y) {
        popupWindow.showAsDropDown(anchor, x, y);
    }

    @Override
    public void onClick(View v) {
        // Closing first means the menu is already gone when the listener runs, even if the
        // listener opens another window or throws.
        dismiss();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(v);
        }
    }
}
