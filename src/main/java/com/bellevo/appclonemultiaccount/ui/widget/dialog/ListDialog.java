/*
 * Builds a dialog with no title from one layout and keeps its message, body frame and two buttons.
 * Each button has a fixed click handler that calls the listener set later, or closes the dialog
 * when none is set, so listeners can be set or replaced any time before a tap. A caller creates it
 * with create(), fills in the message and body, chooses the buttons and shows it.
 */
package com.bellevo.appclonemultiaccount.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;

/**
 * A dialog with a message, a body view and cancel/confirm buttons. The cancel button is hidden
 * until asked for; in list mode the body is a list whose rows act, so only cancel is shown.
 * A button without its own listener just closes the dialog.
 */
public class ListDialog extends Dialog {
    private final TextView messageView;
    private final FrameLayout bodyView;
    private final Button cancelButton;
    private final Button confirmButton;
    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;

    private ListDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list);
        messageView = (TextView) findViewById(R.id.list_dialog_message);
        bodyView = (FrameLayout) findViewById(R.id.list_dialog_body);
        cancelButton = (Button) findViewById(R.id.list_dialog_cancel);
        confirmButton = (Button) findViewById(R.id.list_dialog_confirm);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener replaces the default close, so it has to call dismiss() itself if the
                // dialog should go away.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static ListDialog create(Activity activity) {
        return new ListDialog(activity);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageText(int resId) {
        messageView.setText(resId);
    }

    public void setTextColorResource(int colorRes) {
        // Resolves the color resource through the dialog's context and applies it to the message
        // only.
        messageView.setTextColor(getContext().getResources().getColor(colorRes));
    }

    public void enableListMode() {
        // Hides confirm; nothing in this class shows it again.
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setContentLayout(View view) {
        // Same as setCustomView.
        setCustomView(view);
    }

    public void setCustomView(View view) {
        // Holds one body view at a time: the previous one is removed first.
        bodyView.removeAllViews();
        bodyView.addView(view);
    }

    public void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        confirmListener = listener;
    }
}
