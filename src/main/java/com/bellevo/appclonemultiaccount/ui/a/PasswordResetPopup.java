/*
 * A floating window that asks for the lock pattern over one package and shows the app's name and
 * icon. Its overflow menu has a forgot-password item that opens the safe-question activity for a
 * reset. The constructor builds the window, starts the pattern controller and sets up the menu,
 * after which show and hide only toggle visibility, guarded by the shown flag. A correct pattern,
 * a window close and the menu action each hide the popup after a delay; the pattern and menu paths
 * do so by looking the popup up again in PasswordResetRegistry by package name.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.application.CMApplication;
import com.bellevo.appclonemultiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternController;
import com.bellevo.appclonemultiaccount.ui.widget.FeedbackImageView;
import com.bellevo.appclonemultiaccount.ui.widget.FloatingWindow;
import com.bellevo.appclonemultiaccount.ui.widget.PopupMenu;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.ResourceUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

public class PasswordResetPopup implements PopupMenu.OnItemClickListener {
    /**
     * start is called only here, so each later show just calls showView on a controller that is
     * already started.
     */
    public PasswordResetPopup(String packageName, Handler handler) {
        this.packageName = packageName;
        this.handler = handler;

        floatingWindow = new FloatingWindow(AppContext.getContext());
        final LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
        contentView = inflater.inflate(R.layout.popup_password_reset, null);
        floatingWindow.setContentView(contentView);
        // Closing notifies AppContext right away and hides 500 ms later; the guard in hide means
        // nothing happens if the popup is already hidden.
        floatingWindow.setOnCloseListener(new FloatingWindow.OnCloseListener() {
            @Override
            public void onClose() {
                AppContext.onWindowClosed();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);
            }
        });

        // Only a correct pattern acts here, hiding the popup 500 ms later; both wrong-pattern
        // callbacks are empty.
        overlayController = new LockPatternController(contentView, new LockPatternController.PatternResultListener() {
            @Override
            public void onPatternCorrect() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PasswordResetPopup passwordResetPopup = PasswordResetRegistry.getInstance().getPopup(packageName);
                        if (passwordResetPopup != null && passwordResetPopup.isShown()) {
                            passwordResetPopup.hide();
                        }
                    }
                }, 500);
            }

            @Override
            public void onWrongLong() {

            }

            @Override
            public void onWrongShort() {

            }
        });
        overlayController.start();

        setupMenu();
        TextView tvTitle = (TextView) contentView.findViewById(R.id.title);
        String appName = AppContext.getAppName(packageName);
        // When the app name is empty, the title keeps the text the layout gives it.
        if (!TextUtils.isEmpty(appName)) {
            tvTitle.setText(String.format(ResourceUtils.getString(R.string.appname_title), appName));
        }
        FeedbackImageView icon = (FeedbackImageView) contentView.findViewById(R.id.context_icon);
        // The icon is requested at 60 dp converted to pixels for the current density.
        icon.setImageBitmap(PackageUtils.getAppIcon(packageName, DensityUtils.dp2px(CMApplication.getInstance(), 60f)));
    }

    private PopupMenu popupMenu;

    private void setupMenu() {
        if (contentView != null) {
            final View anchor = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.widget_popup_menu_anchor_systembase, null);
            anchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popupMenu = new PopupMenu((ViewGroup) anchor);
            popupMenu.setOnItemClickListener(this);

            // The offsets are fixed at 3 dp and -10 dp, and x is the button width minus offsetX
            // minus the anchor's measured width: a 40 px button with a 6 px offset and a 180 px
            // menu gives 40 - 6 - 180 = -146.
            final float offsetX = DensityUtils.dp2px(AppContext.getContext(), 3f);
            final float offsetY = DensityUtils.dp2px(AppContext.getContext(), -10f);
            final float wrapWidth = anchor.getMeasuredWidth();
            final View moreButton = contentView.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    } else {
                        popupMenu.showAt(moreButton, (int) (moreButton.getWidth() - offsetX - wrapWidth), (int) offsetY);
                    }
                }
            });
        }
    }

    private FloatingWindow floatingWindow;
    private View contentView;
    private String packageName;
    private boolean shown;
    private Handler handler;

    private LockPatternController overlayController = null;

    /**
     * The pattern view is readied before the window is shown, and only when the popup is currently
     * hidden.
     */
    public void show() {
        if (!shown) {
            overlayController.showView();
            floatingWindow.show();
            shown = true;
        }
    }

    /**
     * Does nothing unless the popup is shown and both the menu and the window exist; cancelReset
     * on the pattern controller runs before the menu and window are dismissed.
     */
    public void hide() {
        if (shown && popupMenu != null && floatingWindow != null) {
            overlayController.cancelReset();
            popupMenu.dismiss();
            floatingWindow.dismiss();
            shown = false;
        }
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onItemClick(View v) {
        // Only the forgot-password item is handled, and it builds an intent only when a safe
        // question is set; without one nothing is launched, but the one-second hide below is still
        // scheduled.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.menu_fogotpass: {
                if (SettingsUtils.hasSafeQuestion()) {
                    intent = new Intent(AppContext.getContext(), AppLockSafeQuestionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("key_jump_from_window", true);
                    intent.putExtra("key_appclone_package_name", packageName);
                    intent.putExtra("title", ResourceUtils.getString(R.string.safequestion_reset_password));
                    intent.putExtra("password_reset", true);
                }
                if (intent != null) {
                    // If starting the activity throws, a hide is scheduled and the throwable is
                    // rethrown, so the normal hide scheduling below is skipped and the error
                    // reaches the caller.
                    try {
                        AppContext.getContext().startActivity(intent);
                    } catch (Throwable e) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PasswordResetPopup passwordResetPopup = PasswordResetRegistry.getInstance().getPopup(packageName);
                                if (passwordResetPopup != null && passwordResetPopup.isShown()) {
                                    passwordResetPopup.hide();
                                }
                            }
                        }, 1000);
                        throw e;
                    }
                }
                // After a successful start the popup stays up for one second and is then hidden
                // through the registry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PasswordResetPopup passwordResetPopup = PasswordResetRegistry.getInstance().getPopup(packageName);
                        if (passwordResetPopup != null && passwordResetPopup.isShown()) {
                            passwordResetPopup.hide();
                        }
                    }
                }, 1000);
                break;
            }
        }
    }
}
