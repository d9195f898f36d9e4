/*
 * A single shared popup, created on first request with the application context and the
 * controller's handler, that closes itself when its bottom view is tapped or the back key arrives.
 * createView inflates the content and attaches both listeners, and destroyView detaches exactly
 * those listeners and drops the view.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;

public class BackDismissPopup extends BasePopup {
    private static final String LOG_TAG = LogUtils2.makeLogTag(BackDismissPopup.class);

    private static BackDismissPopup instance = null;
    /**
     * Synchronized so that concurrent first calls build only one instance; every later call
     * returns that same instance.
     */
    public static synchronized BackDismissPopup getInstance() {
        if (instance == null) {
            instance = new BackDismissPopup(AppContext.getContext(), AppCloneController.getHandler());
        }
        return instance;
    }

    private BackDismissPopup(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void createView() {
        LayoutInflater li = LayoutInflater.from(context);
        contentView = li.inflate(R.layout.popup_remainder, null);
        contentView.findViewById(R.id.bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The view must be focusable in touch mode to receive key events; otherwise the back-key
        // listener below never fires.
        contentView.setFocusableInTouchMode(true);
        // Consumes every key; the back key closes the popup.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }

                return true;
            }
        });
    }

    /**
     * Clears both listeners before nulling contentView, so the view no longer references the
     * anonymous listeners that capture this popup.
     */
    @Override
    protected void destroyView() {
        contentView.setOnKeyListener(null);
        contentView.findViewById(R.id.bottom).setOnClickListener(null);
        contentView = null;
    }

    @Override
    protected void logState() {
        if (isShowing()) {
            LogUtils2.debug(LOG_TAG, "is showing");
        } else {
            LogUtils2.debug(LOG_TAG, "is dismissed");
        }
    }
}
