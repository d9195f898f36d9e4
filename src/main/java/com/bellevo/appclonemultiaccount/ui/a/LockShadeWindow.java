/*
 * A floating overlay placed over one package, with a blurred image of that app, a toolbar with an
 * overflow menu, and two avatars for the primary (user type 1) and secondary (user type 2)
 * accounts. Tapping an avatar launches the app as that account and then hides the overlay. The
 * constructor builds the window and toolbar once, and bindAccounts fills the account fields and
 * avatar listeners, so it must run before the avatars respond to taps. show and hide toggle the
 * shown flag so that repeated calls do nothing extra, and delayed hides look the window up again
 * in LockShadeRegistry by package name. Showing, the avatar taps, the more button and the menu
 * items each send a multiapplock_shade statistics event tagged with page and show states.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.common.statistics.Statistics;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.monitor.AccountInfo;
import com.bellevo.appclonemultiaccount.ui.activity.NewSwitchSettingActivity;
import com.bellevo.appclonemultiaccount.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.appclonemultiaccount.ui.widget.AvatarView;
import com.bellevo.appclonemultiaccount.ui.widget.BlurView;
import com.bellevo.appclonemultiaccount.ui.widget.FloatingWindow;
import com.bellevo.appclonemultiaccount.ui.widget.FreeToolbar;
import com.bellevo.appclonemultiaccount.ui.widget.PopupMenu;
import com.bellevo.appclonemultiaccount.utils.AccountManager;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the overflow menu's item listener, registered in setupToolbar.
 */
public class LockShadeWindow implements PopupMenu.OnItemClickListener {
    private static final boolean DEBUG = LogUtils2.DEBUG;
    private FreeToolbar toolbar;

    /**
     * Inflates the layout without a parent and wires close handling and the toolbar; the app name
     * label is set only here, from AppContext.
     */
    public LockShadeWindow(String packageName, Handler handler) {
        this.packageName = packageName;
        this.handler = handler;
        floatingWindow = new FloatingWindow(AppContext.getContext());

        final LayoutInflater inflater = LayoutInflater.from(AppContext.getContext());
        contentView = inflater.inflate(R.layout.window_lockshade_with_blur, null);
        blurView = (BlurView) contentView.findViewById(R.id.blur_view);

        floatingWindow.setContentView(contentView);
        floatingWindow.setOnCloseListener(new FloatingWindow.OnCloseListener() {
            @Override
            public void onClose() {
                AppContext.onWindowClosed();

                // On close, AppContext is notified at once but hide runs 500 ms later on the
                // handler; hide checks shown, so nothing happens if the window was already hidden
                // by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 500);
            }
        });

        setupToolbar();

        TextView tv = (TextView) contentView.findViewById(R.id.tv_appname);
        tv.setText(AppContext.getAppName(packageName));
    }

    /**
     * Blur setup, window display and the RefreshApp broadcast happen only on the change from
     * hidden to shown, but the action 1 event below is sent on every call, including repeats while
     * already shown.
     */
    public void show() {
        if (!shown) {

            blurView.initBlur();
            blurView.setBlurImage(packageName);
            floatingWindow.show();
            shown = true;

            // Tells receivers of the RefreshApp action which package the overlay was just shown
            // for.
            Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
            intent.putExtra("key_appclone_package_name", packageName);
            AppContext.getContext().sendBroadcast(intent);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("action", "1");
        properties.put("page_state", "" + getPageState());
        properties.put("show_state", "" + getShowState());
        Statistics.onEvent("multiapplock_shade", properties);
    }

    /**
     * Releases the blur, closes the overflow menu and removes the window; since show calls
     * initBlur again, each hide/show cycle rebuilds the blur.
     */
    public void hide() {
        if (shown) {
            blurView.release();
            popupMenu.dismiss();
            floatingWindow.dismiss();
            shown = false;
        }
    }

    /**
     * Rereads the package's accounts on each call and clears both fields first, so an account that
     * has disappeared is not kept; if several accounts share a user type the last one in the list
     * wins, and other types are ignored.
     */
    public void bindAccounts() {

        List<AccountInfo> accountInfoList = AccountManager.getAccounts(packageName);
        // Per-package preferences opened in multi-process mode; the avatar taps store "major" or
        // "minor" under last_account and compare against it to detect an account switch.
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);

        primaryAccount = null;
        secondaryAccount = null;

        for (AccountInfo accountInfo : accountInfoList) {
            if (accountInfo.getUserType() == 1) {
                primaryAccount = accountInfo;
                continue;
            }

            if (accountInfo.getUserType() == 2) {
                secondaryAccount = accountInfo;
                continue;
            }
        }

        accountContainer = (LinearLayout) contentView.findViewById(R.id.account_container);

        primaryAvatar = (AvatarView) contentView.findViewById(R.id.primary_avatar);
        primaryAvatar.setPackageAndUser(packageName, (primaryAccount == null) ? null : primaryAccount.getUser(), 1);
        primaryAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login-switch event fires only when the previous launch was the other
                // account: a stored "minor" followed by this tap counts, while a first tap with
                // nothing stored yet does not.
                String str_last_account = prefs.getString("last_account", "");
                if (primaryAccount != null && str_last_account.equals("minor")) {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("login_app_type", packageName);
                    properties.put("login_switch_type", "1");
                    Statistics.onEvent("multiapplock_account_login_day", properties);
                }
                // commit writes synchronously, so the new value is stored before the app is
                // launched.
                prefs.edit().putString("last_account","major").commit();
                PackageUtils.launchApp(packageName, null, false, 4);
                hide();

                // Show state 3 means no account is bound; otherwise action 2 is sent when the
                // tapped avatar has an account and action 3 when only the other one does.
                if (getShowState() != 3) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("action", primaryAccount != null ? "2" : "3");
                    properties.put("page_state", "" + getPageState());
                    properties.put("show_state", "" + getShowState());
                    Statistics.onEvent("multiapplock_shade", properties);
                }

                // Action 7 records the primary avatar tap itself and is sent whatever the account
                // state.
                Map<String, String> properties = new HashMap<>();
                properties.put("action", "7");
                properties.put("page_state", "" + getPageState());
                properties.put("show_state", "" + getShowState());
                Statistics.onEvent("multiapplock_shade", properties);
            }
        });

        secondaryAvatar = (AvatarView) contentView.findViewById(R.id.secondary_avatar);
        secondaryAvatar.setPackageAndUser(packageName, (secondaryAccount == null) ? null : secondaryAccount.getUser(), 2);
        secondaryAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The secondary launch passes true where the primary passes false, and a null user
                // when no secondary account is bound.
                PackageUtils.launchApp(packageName, (secondaryAccount == null) ? null : secondaryAccount.getUser(), true, 4);
                // Hides after 100 ms through the registry, so whichever window the registry holds
                // for this package at that moment is hidden, not necessarily this instance.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockShadeWindow lockShadeWindow = LockShadeRegistry.getInstance().getWindow(packageName);
                        if (lockShadeWindow != null && lockShadeWindow.isShown()) {
                            lockShadeWindow.hide();
                        }
                    }
                }, 100);

                // The first secondary launch for a package marks it launched and sends RefreshApp;
                // later taps skip both.
                if (!SettingsUtils.isCloneLaunched(packageName)) {
                    SettingsUtils.setCloneLaunched(packageName, true);
                    Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                    intent.putExtra("key_appclone_package_name", packageName);
                    AppContext.getContext().sendBroadcast(intent);
                }
                String str_last_account = prefs.getString("last_account", "");
                if (secondaryAccount != null && str_last_account.equals("major")) {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("login_app_type", packageName);
                    properties.put("login_switch_type", "1");
                    Statistics.onEvent("multiapplock_account_login_day", properties);
                }
                prefs.edit().putString("last_account","minor").commit();
                if (getShowState() != 3) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("action", secondaryAccount != null ? "2" : "3");
                    properties.put("page_state", "" + getPageState());
                    properties.put("show_state", "" + getShowState());
                    Statistics.onEvent("multiapplock_shade", properties);
                }
                // Action 8 is the secondary-avatar counterpart of action 7.
                Map<String, String> properties = new HashMap<>();
                properties.put("action", "8");
                properties.put("page_state", "" + getPageState());
                properties.put("show_state", "" + getShowState());
                Statistics.onEvent("multiapplock_shade", properties);
            }
        });
    }

    public boolean isShown() {
        return shown;
    }

    private String packageName;
    private AccountInfo primaryAccount;
    private AccountInfo secondaryAccount;
    private boolean shown;

    private BlurView blurView;
    private FloatingWindow floatingWindow;
    private View contentView;

    private LinearLayout accountContainer;
    private AvatarView primaryAvatar;
    private AvatarView secondaryAvatar;

    private Handler handler;

    private PopupMenu popupMenu;

    private void setupToolbar() {

        // The toolbar is optional in the layout; without it no overflow menu is created and
        // popupMenu stays null.
        toolbar = (FreeToolbar) contentView.findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.setNavigationEnabled(false);
            toolbar.setTitle(AppContext.getContext().getText(R.string.shade_toolbar_title).toString());

            // The menu anchor is measured with unspecified constraints only to learn its natural
            // width, which is used to place the menu.
            final View anchor = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.widget_popup_menu_anchor, null);
            anchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popupMenu = new PopupMenu((ViewGroup) anchor);
            popupMenu.setOnItemClickListener(this);

            final float offsetX = toolbar.getOverflowMenuOffsetX();
            final float offsetY = toolbar.getOverflowMenuOffsetY();
            final float wrapWidth = anchor.getMeasuredWidth();
            final View moreButton = toolbar.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    } else {
                        // The x offset is the button width minus offsetX minus the menu width: for
                        // a 48 px button, offsetX 8 and a 200 px menu, x = 48 - 8 - 200 = -160.
                        // Action 4 is logged whether the tap opens or closes the menu.
                        popupMenu.showAt(moreButton, (int) (moreButton.getWidth() - offsetX - wrapWidth), (int) offsetY);
                    }

                    Map<String, String> properties = new HashMap<>();
                    properties.put("action", "4");
                    properties.put("page_state", "" + getPageState());
                    properties.put("show_state", "" + getShowState());
                    Statistics.onEvent("multiapplock_shade", properties);
                }
            });
        }
    }

    /**
     * Settings logs action 5 and feedback logs action 6; any other item id still sends the event,
     * but with no action key.
     */
    @Override
    public void onItemClick(View v) {

        Map<String, String> properties = new HashMap<>();
        switch (v.getId()) {
            case R.id.menu_settings: {

                Intent intent = new Intent(AppContext.getContext(), NewSwitchSettingActivity.class);
                intent.putExtra("key_jump_from_window", true);
                intent.putExtra("key_appclone_package_name", packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);

                // The overlay stays up for one second after the activity is started, then is
                // hidden through the registry lookup.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockShadeWindow lockShadeWindow = LockShadeRegistry.getInstance().getWindow(packageName);
                        if (lockShadeWindow != null && lockShadeWindow.isShown()) {
                            lockShadeWindow.hide();
                        }
                    }
                }, 1000);

                properties.put("action", "5");
                break;
            }

            case R.id.menu_suggestion_feedback: {

                Intent intent = new Intent(AppContext.getContext(), SuggestionFeedbackActivity.class);
                intent.putExtra("key_jump_from_window", true);
                intent.putExtra("key_appclone_package_name", packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockShadeWindow lockShadeWindow = LockShadeRegistry.getInstance().getWindow(packageName);
                        if (lockShadeWindow != null && lockShadeWindow.isShown()) {
                            lockShadeWindow.hide();
                        }
                    }
                }, 1000);

                properties.put("action", "6");
                break;
            }
        }

        properties.put("page_state", "" + getPageState());
        properties.put("show_state", "" + getShowState());
        Statistics.onEvent("multiapplock_shade", properties);
    }

    /**
     * Three minus the number of bound accounts: both bound gives 1, one gives 2 and none gives 3.
     * Before bindAccounts runs both fields are null, so it returns 3.
     */
    private int getShowState() { // 显示项
        return 3 - (primaryAccount != null ? 1 : 0) - (secondaryAccount != null ? 1 : 0);
    }

    /**
     * Queries AccountManager afresh, so the result can differ from the bound fields; counts of 0
     * and 1 both map to 1, while 3 accounts give 3.
     */
    private int getPageState() { // 页面状态
        int size = AccountManager.getAccounts(packageName).size();
        return size < 2 ? 1 : size;
    }
}
