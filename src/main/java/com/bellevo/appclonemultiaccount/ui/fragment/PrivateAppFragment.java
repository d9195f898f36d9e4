/*
 * Shows a grid of private-app slots, one per tag the config manager reports, with filler cells,
 * and keeps it behind a gesture lock screen. initAppData scans installed packages on a worker
 * thread and groups the configured ones by tag. It posts the resulting lists to mHandler and then
 * redraws the grid. A tap on a slot opens the album screen, launches the tag's default package, or
 * opens a dialog to pick one. Screen-on, screen-off, resume and unlock events switch between the
 * lock view and the grid. The host activity drives a first-run tutorial through the `handler`
 * field, and mTutorialShowPages records which tutorial page it is on.
 */
package com.bellevo.appclonemultiaccount.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.privatealbum.AlbumActivity;
import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.application.AppConfigManager;
import com.bellevo.appclonemultiaccount.model.AppConfigInfo;
import com.bellevo.appclonemultiaccount.model.PackageItem;
import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.ui.ViewUtil;
import com.bellevo.appclonemultiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginInstallActivity;
import com.bellevo.appclonemultiaccount.ui.view.AppLockScreenView;
import com.bellevo.appclonemultiaccount.ui.widget.dialog.ListDialog;
import com.bellevo.appclonemultiaccount.ui.widget.NonScrollableGridView;
import com.bellevo.appclonemultiaccount.ui.widget.TutorialGuides;
import com.bellevo.appclonemultiaccount.ui.widget.dragdrop.AppCell;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.ResourceUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.bellevo.appclonemultiaccount.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrivateAppFragment extends BasicFragment {

    /**
     * Request code for the safe-question setup screen. onActivityResult acts only on this code, so
     * results from other activities never hide the lock.
     */
    private static final int CODE_INIT_SAFE_QUESTION = 6;
    private View mRootView;
    private NonScrollableGridView mGridPrivateApps;
    private AppGridAdapter mPkgAdapter;
    /**
     * A Handler built with no arguments uses the looper of the thread that builds the fragment.
     * initAppData's worker thread posts the field swap and the grid refresh through it, so those
     * run on that thread and not the worker.
     */
    public Handler mHandler = new Handler();
    /**
     * Set by a grid tap before any launch or dialog. launchClonePrivateApp does nothing while it
     * is still -1, and the choice dialog uses it to pick the tag and its list.
     */
    public int mCurrentItemPosition = -1;
    /**
     * Key is a private tag, value is the installed packages carrying that tag. Its size is the
     * number of real grid cells; positions from that size up are filler.
     */
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    private ArrayList<PackageItem> mPrivateBrowserList;
    private ArrayList<PackageItem> mPrivateAlbumList;
    /**
     * Row checked in the choice dialog, or -1 for none. It is a field, so a choice made in one
     * dialog is the preselected row the next time the dialog opens.
     */
    private int mDefaultCheckedItem = 0;
    private View mToturialBg;
    private TutorialGuides.Builder mBuilder = null;
    private TutorialGuides.Builder mNoPrivateAppBuilder = null;
    /**
     * Tutorial page index, 0 to 2. A value above 2 ends the guide and shows the lock screen;
     * closeTutorialDialog parks it at 2.
     */
    private int mTutorialShowPages = 0;
    public static final int MSG_SHOW_TUTORIAL_DIALOG = 3;
    public static final int MSG_HIDE_TUTORIAL_DIALOG = 4;
    private AppLockScreenView mAppLockScreenView;
    private ListDialog mShowPrivateAppsDialog = null;
    /**
     * Raised only after a successful safe-question setup so that the onResume which follows does
     * not show the lock again.
     */
    private boolean mFromHomeResetPassword = false;

    /**
     * Given to the host activity in initView, which sends these messages. A show request restarts
     * the tutorial at page 0; a hide request closes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TUTORIAL_DIALOG: {
                    mTutorialShowPages = 0;
                    firstShowTutorialGuides();
                }
                break;
                case MSG_HIDE_TUTORIAL_DIALOG:
                    closeTutorialDialog();
                    break;

            }
        }
    };

    /**
     * The counter is set to the last page before dismissing. If the builder's dismiss listener
     * runs, its increment then goes past 2 and leads to the lock screen rather than the next page:
     * 2 becomes 3, and 3 > 2.
     */
    private void closeTutorialDialog() {
        mTutorialShowPages = 2;
        if (null != mBuilder) {
            mBuilder.dismiss();
            mBuilder = null;
        }
    }

    /**
     * Turning the screen off drops the tutorial. Turning it on resets the page counter and locks
     * the grid again, but only after the guide has been marked shown; until then the tutorial flow
     * owns the screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    mTutorialShowPages = 0;
                    if (SettingsUtils.isPrivateGuideShown()) {
                        showAppLockScreenView();
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    closeTutorialDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps mPrivateBrowserList in step with installs and uninstalls of packages configured as
     * Private_Browser. initAppData puts the same list object into mPrivateHotAppMap, so these
     * changes also appear in the map the grid reads.
     */
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dataStr = intent.getDataString();
            // mPrivateBrowserList stays null until the worker thread's results are posted, so
            // broadcasts that arrive before then are dropped.
            if (action == null || TextUtils.isEmpty(dataStr) || mPrivateBrowserList == null) {
                return;
            }
            // An update removes and adds the package again; it stays in the list with its flag.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }

            // The data string is a package URI such as "package:com.example.app". indexOf returns
            // 7, and the substring from 8 gives "com.example.app". With no colon, indexOf gives -1
            // and the whole string is kept.
            int startIndex = dataStr.indexOf(':');
            String pkgName = dataStr.substring(startIndex + 1, dataStr.length());
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED: {
                    // Only the first config entry that matches the package and has the browser tag
                    // is used. A package with no PackageInfo is not added.
                    for (AppConfigInfo info : AppConfigManager.getInstance().getAppConfigList()) {
                        if (info != null && info.pkgName.equals(pkgName) && "Private_Browser".equals(info.appTag)) {
                            PackageInfo pkgInfo = AppConfigManager.getInstance().getPackageInfo(pkgName);
                            if (pkgInfo != null) {
                                PackageItem packageItem = new PackageItem(mContext, pkgInfo);
                                mPrivateBrowserList.add(packageItem);
                            }
                            break;
                        }
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_REMOVED: {
                    for (AppConfigInfo info : AppConfigManager.getInstance().getAppConfigList()) {
                        if (info != null && info.pkgName.equals(pkgName) && "Private_Browser".equals(info.appTag)) {
                            // Removal goes through the iterator so the list is not changed under a
                            // for-each loop, which would throw. Every entry with the name is
                            // removed, and each has its enabled flag cleared.
                            for (Iterator<PackageItem> iterator = mPrivateBrowserList.iterator(); iterator.hasNext(); ) {
                                PackageItem item = iterator.next();
                                if (pkgName.equals(item.mPkgName)) {
                                    SettingsUtils.setPrivateAppEnabled(item.mPkgName, false);
                                    iterator.remove();
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, screenFilter);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, packageFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mPackageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initAppData so the grid adapter exists when refreshAppGrid is
        // posted. initAppData creates the map before it returns, and the adapter's getView calls
        // its size() without a null check.
        mRootView = inflater.inflate(R.layout.fragment_private_app_layout, null);
        initView();
        initAppData();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When the private lock is turned off, this shows the grid instead. The white background and
     * reset status are used when no password is stored or no safe question is set. Otherwise the
     * normal lock look is used.
     */
    private void showAppLockScreenView() {
        if (!SettingsUtils.isPrivateLockEnabled()) {
            hideAppLockScreenView();
        } else {
            mToturialBg.setVisibility(View.GONE);
            mAppLockScreenView.resetLock();
            if (!TextUtils.isEmpty(SettingsUtils.getPrivateLockPassword()) && SettingsUtils.isSafeQuestionSet()) {
                mAppLockScreenView.setIsWhiteBackground(false);
                mAppLockScreenView.setResetStatus(false);
            } else {
                mAppLockScreenView.setIsWhiteBackground(true);
                mAppLockScreenView.setResetStatus(true);
            }

            mAppLockScreenView.setVisibility(View.VISIBLE);
            mGridPrivateApps.setVisibility(View.GONE);
            // Marking the guide as shown here makes firstShowTutorialGuides return early from then
            // on. It also enables the taps and relocking that check this flag.
            if (!SettingsUtils.isPrivateGuideShown()) {
                SettingsUtils.setPrivateGuideShown(true);
            }
        }
    }

    /**
     * Clears the lock input and the tutorial backdrop, then swaps the lock view for the grid. Grid
     * taps check the grid's visibility, so the order of these calls matters to them.
     */
    private void hideAppLockScreenView() {
        mToturialBg.setVisibility(View.GONE);
        mAppLockScreenView.clearLock();
        mAppLockScreenView.setVisibility(View.GONE);
        mGridPrivateApps.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Redraws the cells so check marks and labels changed while the page was away show up.
        // Then it relocks unless the page is coming back from a successful safe-question setup.
        super.onResume();
        mToturialBg.setVisibility(View.GONE);
        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }

        // mFromHomeResetPassword skips the lock exactly once, right after the safe-question setup
        // succeeds. onPause clears it.
        if (!mFromHomeResetPassword && SettingsUtils.isPrivateGuideShown()) {
            showAppLockScreenView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the skip flag here is what limits it to one resume. The dialog, the tutorial
        // and the no-app tooltip are also closed, so none of them is left over the page once it
        // comes back locked.
        mFromHomeResetPassword = false;
        SettingsUtils.setPrivatePageShowing(false);
        closeShowPrivateAppsDialog();
        closeTutorialDialog();
        if (mNoPrivateAppBuilder != null) mNoPrivateAppBuilder.dismiss();
    }

    /**
     * Does nothing while the lock is up or before the guide has been shown. An empty list for the
     * current tag gives a tooltip instead of a dialog.
     */
    private void showPrivateAppsListDialog() {
        if (mAppLockScreenView.getVisibility() == View.VISIBLE) {
            return;
        }

        final ArrayList<PackageItem> list = AppConfigManager.getInstance().getPrivateAppList(mPrivateHotAppMap, mCurrentItemPosition);

        if (list == null || !SettingsUtils.isPrivateGuideShown()) {
            return;
        }

        if (list.size() == 0) {
            showNoPrivateAppToast();
        } else {
            // mCurrentItemPosition indexes the tag list. The grid position, the tag order and the
            // map lookups therefore all have to agree.
            String curTag = AppConfigManager.getInstance().getPrivateAppTags().get(mCurrentItemPosition);
            mShowPrivateAppsDialog = ListDialog.create(mActivity);
            mShowPrivateAppsDialog.setMessage(String.format(getString(R.string.dialog_msg_choose_pro), getPrivateAppName(curTag)));
            mShowPrivateAppsDialog.showCancelButton();
            mShowPrivateAppsDialog.setCancelText(R.string.clone_dialog_cancel);

            // This is always true inside this branch, because the empty case was handled above.
            if (!(list.size() == 0)) {
                final View content = LayoutInflater.from(mContext).inflate(R.layout.setting_appchoice_dialog_layout, null);
                mShowPrivateAppsDialog.setCustomView(content);

                final ListView listView = (ListView) content.findViewById(R.id.app_radio_choice_layout);
                final PackageAdapter adapter = new PackageAdapter(mContext, list);
                adapter.setSelectedPosition(mDefaultCheckedItem);
                listView.setAdapter(adapter);
                listView.setVerticalScrollBarEnabled(false);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping the checked row again unchecks it by setting -1. Tapping any
                        // other row moves the check there.
                        if (mDefaultCheckedItem == position) {
                            mDefaultCheckedItem = -1;
                        } else {
                            mDefaultCheckedItem = position;
                        }
                        adapter.setSelectedPosition(mDefaultCheckedItem);
                    }
                });

                // Long lists are capped at three 45 dp rows and scroll inside that height. For
                // example, 5 packages give a list height of dp2px(45) * 3, which is 135 dp.
                if (list.size() > 3) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtils.dp2px(mContext, 45) * 3);
                    listView.setLayoutParams(params);
                }
            }

            // The dialog is closed first, then the index is checked against this list.
            // mDefaultCheckedItem may be -1, or may carry over from an earlier and longer list.
            mShowPrivateAppsDialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeShowPrivateAppsDialog();
                    if (list.size() == 0 || mDefaultCheckedItem == -1 || mDefaultCheckedItem >= list.size())
                        return;
                    PackageItem packageItem = list.get(mDefaultCheckedItem);
                    launchClonePrivateApp(packageItem);
                }
            });
            mShowPrivateAppsDialog.show();
        }
    }

    /**
     * Only a dialog that is showing is dismissed and its reference cleared. A dialog that is not
     * showing keeps its reference.
     */
    private void closeShowPrivateAppsDialog() {
        if (mShowPrivateAppsDialog != null && mShowPrivateAppsDialog.isShowing()) {
            mShowPrivateAppsDialog.dismiss();
            mShowPrivateAppsDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is accepted only for the safe-question request with RESULT_OK. It then reads
        // the stored setting rather than the returned intent. A valid question unlocks once, and
        // mFromHomeResetPassword keeps onResume from relocking right away. An unset question shows
        // the lock again.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == CODE_INIT_SAFE_QUESTION) {
            boolean isValid = SettingsUtils.isSafeQuestionSet();
            if (isValid) {
                SettingsUtils.setNeedResetPassword(false);
                mFromHomeResetPassword = true;
                hideAppLockScreenView();
            } else {
                showAppLockScreenView();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the grid, its adapter and the tutorial handler to the host activity so it can redraw
     * the grid and drive the tutorial. Then it wires up grid taps and the lock view's unlock
     * callback.
     */
    private void initView() {
        if (mRootView != null) {
            mGridPrivateApps = (NonScrollableGridView) mRootView.findViewById(R.id.gridview_private_app);
            mPkgAdapter = new AppGridAdapter();
            mGridPrivateApps.setAdapter(mPkgAdapter);

            if (mActivity != null && mActivity instanceof HomeActivity) {
                ((HomeActivity) mActivity).setPrivateAdapter(mPkgAdapter);
                ((HomeActivity) mActivity).setPrivateGridView(mGridPrivateApps);
                ((HomeActivity) mActivity).setPrivateHandler(handler);
            }

            mGridPrivateApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored on filler cells, before the guide has been shown, and while
                    // the grid is hidden behind the lock.
                    if (position >= mPrivateHotAppMap.size() || !SettingsUtils.isPrivateGuideShown() ||
                            (mGridPrivateApps != null && mGridPrivateApps.getVisibility() == View.GONE)) {
                        return;
                    }

                    mCurrentItemPosition = position;
                    String curTag = AppConfigManager.getInstance().getPrivateAppTags().get(position);
                    // The album tag does not use a package list. It records the album's package as
                    // the current launch and opens the album screen directly.
                    if (curTag.equals("Private_Album")) {
                        if (mActivity != null && mActivity instanceof HomeActivity) {
                            ((HomeActivity) mActivity).setCurrentLaunchPackage("com.talvalia.privatealbum");
                        }
                        Intent albumIntent = new Intent(mContext, AlbumActivity.class);
                        startActivity(albumIntent);
                    } else {
                       // A tag with a default package launches it at once. Without one, the choice
                       // dialog opens, or the no-app tooltip if the tag has no packages.
                       PackageItem package_Item = AppConfigManager.getInstance().getDefaultPrivateApp(mPrivateHotAppMap, position);
                       if (null == package_Item) {
                           showPrivateAppsListDialog();
                       } else {
                           launchClonePrivateApp(package_Item);
                       }
                    }
                }
            });

            mToturialBg = mRootView.findViewById(R.id.tutorial_background);
            mAppLockScreenView = (AppLockScreenView) mRootView.findViewById(R.id.app_lock_gesture_view);
            mAppLockScreenView.setOnUnlockListener(mOnUnlockListener);
        }
    }

    /**
     * An installed plugin is launched directly after the jump flag and the current launch package
     * are recorded. Otherwise the plugin install screen opens with the package name and the
     * private flag. In both cases the package loses its new flag and is added to the lock monitor.
     */
    private void launchClonePrivateApp(PackageItem packageItem) {
        if (mCurrentItemPosition == -1 || packageItem == null)
            return;

        String pkgName = packageItem.mPkgName;
        if (SettingsUtils.isPluginInstalled(pkgName)) {
            SettingsUtils.putBoolean("key_jump_from_home_activity", true);
            if (mActivity != null && mActivity instanceof HomeActivity) {
                ((HomeActivity) mActivity).setCurrentLaunchPackage(pkgName);
            }
            PackageUtils.launchApp(pkgName, null, true, 1);
            if (!SettingsUtils.hasLaunched(pkgName)) {
                SettingsUtils.setLaunched(pkgName, true);
            }
        } else {
            Intent pluginActivity = new Intent(mContext, PluginInstallActivity.class);
            pluginActivity.putExtra("key_appclone_package_name", packageItem.mPkgName);
            pluginActivity.putExtra("extra_private_app", true);
            startActivity(pluginActivity);
        }

        if (SettingsUtils.isNewApp(packageItem.mPkgName)) {
            SettingsUtils.setNewApp(packageItem.mPkgName, false);
        }
        startServiceForAppLockMonitor(packageItem.mPkgName);
    }

    /**
     * On the first unlock without a safe question, the setup screen opens and the lock stays up
     * until onActivityResult handles the result. Otherwise the grid is revealed.
     */
    private AppLockScreenView.OnUnlockListener mOnUnlockListener = new AppLockScreenView.OnUnlockListener() {
        @Override
        public void onUnlock() {
            if (!SettingsUtils.isSafeQuestionSet()) {
                final Intent intent = new Intent(PrivateAppFragment.this.mContext, AppLockSafeQuestionActivity.class);
                startActivityForResult(intent, CODE_INIT_SAFE_QUESTION);
            } else {
                hideAppLockScreenView();
            }
        }
    };

    /**
     * Page 0 explains the browser and page 1 the album. Page 2 and any other value keep the
     * initial string, since page 2 uses its own layout in firstShowTutorialGuides.
     */
    private String getTutorialInfo(int guideType) {
        String info = "'";
        switch (guideType) {
            case 0:
                info = getString(R.string.tutorial_info_for_browser);
                break;
            case 1:
                info = getString(R.string.tutorial_info_for_album);
                break;
            default:
                break;
        }
        return info;
    }

    /**
     * getChildAt counts laid-out children of the grid, so this returns null before layout. Page 0
     * points at the first cell, and pages 1 and 2 both point at the second.
     */
    private View getShowAnchorView(int guideType) {
        View anchorView = null;
        if (mGridPrivateApps == null) return anchorView;
        switch (guideType) {
            case 0:
                anchorView = mGridPrivateApps.getChildAt(0);
                break;
            case 1:
                anchorView = mGridPrivateApps.getChildAt(1);
                break;
            case 2:
                anchorView = mGridPrivateApps.getChildAt(1);
                break;
            default:
                break;
        }
        return anchorView;
    }

    /**
     * Points a tooltip at the name label of the first grid cell. The builder is stored before the
     * anchor checks, so onPause can dismiss a builder that was never shown.
     */
    private void showNoPrivateAppToast() {
        if (null == mGridPrivateApps || null == mActivity) {
            return;
        }
        mNoPrivateAppBuilder = new TutorialGuides.Builder(mActivity);
        View anchorView = mGridPrivateApps.getChildAt(0);
        if (null == anchorView) {
            return;
        }
        View textView = anchorView.findViewById(R.id.App_name);
        if (null == textView) {
            return;
        }
        RectF rectF = ViewUtils.getViewRect(textView);
        mNoPrivateAppBuilder.setAnchor(textView, rectF);
        mNoPrivateAppBuilder.setMaxWidth(DensityUtils.dp2px(mContext, 200f));
        String info = ResourceUtils.getString(R.string.toast_no_privateapp);
        mNoPrivateAppBuilder.setText(info).setGravity(Gravity.BOTTOM).build().show();
    }

    /**
     * Shows page mTutorialShowPages, and each dismissal moves to the next page. With only one tag,
     * a dismissal skips a page: page 0 goes to 2, the final page. Once the counter passes 2 the
     * lock screen appears, and that marks the guide shown and stops any later run.
     */
    private void firstShowTutorialGuides() {
        if (SettingsUtils.isPrivateGuideShown()) {
            return;
        }
        if (mGridPrivateApps == null) return;
        if (mTutorialShowPages > 2) return;
        View anchorView = getShowAnchorView(mTutorialShowPages);
        String info = getTutorialInfo(mTutorialShowPages);
        try {
            mBuilder = new TutorialGuides.Builder(mActivity);
            // The final page uses a custom layout with no arrow, moved up by 20. Pages 0 and 1 are
            // width-capped bubbles that close on touch.
            if (mTutorialShowPages == 2) {
                mBuilder.setArrowVisible(false);
                mBuilder.setCustomLayout(R.layout.fragment_tutorial_dialog_layout, -1);
                mBuilder.setOffsetY(-20);
            } else {
                mBuilder.setMaxWidth(DensityUtils.dp2px(mContext, 176f));
                mBuilder.setDismissOnTouch(true);
            }
            // An early return here leaves mBuilder set but never shown, and leaves the backdrop
            // hidden.
            if (anchorView == null) return;
            View textView = anchorView.findViewById(R.id.App_name);
            if (textView == null) return;
            RectF rectF = ViewUtils.getViewRect(textView);
            mBuilder.setAnchor(textView, rectF);
            mBuilder.setOnDismissListener(new TutorialGuides.OnTutorialDismissListener() {
                @Override
                public void onDismiss(TutorialGuides guide) {
                    mTutorialShowPages += 1;
                    if (mPrivateHotAppMap.size() == 1) {
                        mTutorialShowPages += 1;
                    }
                    if (mTutorialShowPages <= 2) {
                        firstShowTutorialGuides();
                    } else {
                        showAppLockScreenView();
                    }
                }
            });
            // The dim backdrop stays visible until showAppLockScreenView, hideAppLockScreenView or
            // onResume hides it.
            mToturialBg.setVisibility(View.VISIBLE);
            mBuilder.setText(info).setGravity(Gravity.BOTTOM).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's three child views in the row's tag so getView can skip findViewById on
     * recycled rows.
     */
    class ViewHolder {
        public TextView labelView;
        public ImageView iconView;
        public ImageView checkView;
    }

    /**
     * List adapter for the choice dialog. Only the row at selectedPosition gets the checked
     * drawable, so -1 leaves every row unchecked.
     */
    public class PackageAdapter extends BaseAdapter {
        private Context context;
        private List<PackageItem> items;
        private int selectedPosition = -1;

        public PackageAdapter(Context context, List<PackageItem> items) {
            this.context = context;
            this.items = items;
            selectedPosition = -1;
        }

        /**
         * notifyDataSetChanged makes the list redraw its rows with the new check at once.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView asks for no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated with the parent but not attached to it, then tagged with their
            // holder. Recycled rows reuse the holder from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_app_choice_item_layout, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.item_label);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.checkView = (ImageView) convertView.findViewById(R.id.item_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (items != null) {
                PackageItem item = items.get(position);
                holder.labelView.setText(item.mLabel);
                holder.iconView.setBackground(PackageUtils.getAppIcon(item.mPkgName));
            }

            if (selectedPosition == position) {
                holder.checkView.setBackgroundResource(R.drawable.apps_setting_checkbox_check);
            } else {
                holder.checkView.setBackgroundResource(R.drawable.apps_setting_checkbox_uncheck);
            }

            return convertView;
        }
    }

    /**
     * Grid adapter for the private slots. Cells are squares one quarter of the screen width wide,
     * so four fit in a row.
     */
    private class AppGridAdapter extends BaseAdapter {
        private AbsListView.LayoutParams cellLayoutParams;

        public AppGridAdapter() {
            int iconWidth =  DensityUtils.getScreenWidth(AppContext.getContext()) / 4;
            int iconHeight = iconWidth;
            cellLayoutParams = new AbsListView.LayoutParams(iconWidth, iconHeight);
        }

        // At least 20 cells; above that, rounded up to full rows of 4.
        @Override
        public int getCount() {
            int curSize;

            curSize = mPrivateHotAppMap == null ? 0 : mPrivateHotAppMap.size();
            // As initAppData fills it, the map has at most two keys, so this returns 20. For a
            // larger map of 22, the remainder is 2, so 2 is added and the count is 24.
            if (curSize <= 20) return 20;
            if (curSize % 4 != 0) {
                curSize += (4 - curSize % 4);
            }
            return curSize;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new AppCell(mContext, "tag_private_app");
            }

            final ImageView imageView = ViewUtil.findView(convertView, R.id.gridview_item_shadowview);
            final ImageView iconView = ViewUtil.findView(convertView, R.id.gridview_item_icon);
            final TextView titleView = ViewUtil.findView(convertView, R.id.App_name);
            final ImageView checkView = ViewUtil.findView(convertView, R.id.holo_button_checked);
            final View bgView = ViewUtil.findView(convertView, R.id.id_double_grid_row_item_bg);

            // Odd and even positions alternate backgrounds, and filler cells get them too, so the
            // pattern is unbroken.
            if (position % 2 != 0) {
                bgView.setBackgroundResource(R.drawable.double_grid_row_odd_bg);
            } else {
                bgView.setBackgroundResource(R.drawable.double_grid_row_even_bg);
            }
            // A real cell with no default package shows the tag's placeholder name and icon.
            // Otherwise it shows the package's label and icon, plus the check mark if the package
            // is marked.
            if (position < mPrivateHotAppMap.size()) {
                String curTag = AppConfigManager.getInstance().getPrivateAppTags().get(position);
                PackageItem packageItem = AppConfigManager.getInstance().getDefaultPrivateApp(mPrivateHotAppMap, position);
                if (null == packageItem) {
                    imageView.setVisibility(View.INVISIBLE);
                    titleView.setText(getPrivateAppName(curTag));
                    iconView.setBackgroundResource(getPrivateAppIcon(curTag));
                    checkView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    titleView.setText(packageItem.mLabel);
                    Drawable background = PackageUtils.getAppIcon(packageItem.mPkgName);
                    iconView.setBackground(background);
                    if (SettingsUtils.isAppMarked(packageItem.mPkgName)) {
                        checkView.setVisibility(View.VISIBLE);
                    } else {
                        checkView.setVisibility(View.INVISIBLE);
                    }
                }
                iconView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            } else {
                // Filler cells hide every item but keep the row background. A recycled cell must
                // have all four items reset, or it would show an old app.
                imageView.setVisibility(View.INVISIBLE);
                iconView.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                checkView.setVisibility(View.INVISIBLE);
            }

            // Applied on every call so both new and recycled cells stay square.
            convertView.setLayoutParams(cellLayoutParams);
            return convertView;
        }
    }

    /**
     * Tags other than the two known ones give an empty name.
     */
    private String getPrivateAppName(String curAppTag) {
        int id = 0;
        if ("Private_Browser".equals(curAppTag)) {
            id = R.string.item_private_browser_name;
        } else if ("Private_Album".equals(curAppTag)) {
            id = R.string.item_private_album_name;
        }

        return (id != 0 ? ResourceUtils.getString(id) : "");
    }

    /**
     * Tags other than the two known ones fall back to the browser icon.
     */
    private int getPrivateAppIcon(String curAppTag) {
        int id = 0;
        if ("Private_Browser".equals(curAppTag)) {
            id = R.drawable.private_home_browser;
        } else if ("Private_Album".equals(curAppTag)) {
            id = R.drawable.private_home_album;
        } else {
            id = R.drawable.private_home_browser;
        }
        return id;
    }

    /**
     * Passes the package name to the service as an extra. It is called from the worker thread
     * during the scan and on the main thread after a launch, and it needs mActivity.
     */
    private void startServiceForAppLockMonitor(String pkgName) {
        Intent it = new Intent(mContext, SecondaryAccountService.class);
        it.putExtra("add_applock_monitor_target", pkgName);
        mActivity.startService(it);
    }

    /**
     * Does the package scan on a new thread. The map is cleared now and replaced by the one filled
     * in the background just before refreshAppGrid runs, so the grid shows only filler until then.
     */
    private void initAppData() {
        if (mPrivateHotAppMap == null) {
            mPrivateHotAppMap = new HashMap<>();
        } else {
            mPrivateHotAppMap.clear();
        }
        // Everything below runs on the worker thread. Any exception is logged and the grid keeps
        // showing only filler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Installed packages are indexed by name so each config entry is a single map
                    // lookup.
                    List<PackageInfo> pkgList = PackageUtils.getInstalledPackages();
                    Map<String, PackageInfo> pkgMap = new HashMap<>();
                    if (pkgList != null) {
                        for (PackageInfo pkgInfo : pkgList) {
                            pkgMap.put(pkgInfo.packageName, pkgInfo);
                        }
                    }

                    AppConfigManager.getInstance();
                    // Filled here and handed to the fields on mHandler's thread, where the grid
                    // and the package receiver read them.
                    final ArrayList<PackageItem> privateBrowserList = new ArrayList<PackageItem>();
                    final ArrayList<PackageItem> privateAlbumList = new ArrayList<PackageItem>();
                    final HashMap<String, ArrayList<PackageItem>> privateHotAppMap = new HashMap<>();
                    PackageItem packageItem = null;
                    for (AppConfigInfo info : AppConfigManager.getInstance().getAppConfigList()) {
                        // An entry is used only if it is not excluded, is reported available, and
                        // appears in the install scan. Each one kept is also added to the lock
                        // monitor.
                        if (AppConfigManager.isExcludedPackage(info.pkgName)) {
                            continue;
                        }

                        if (PackageUtils.isPackageAvailable(info.pkgName)) {
                            PackageInfo pkgInfo = pkgMap.get(info.pkgName);
                            if (pkgInfo != null) {
                                packageItem = new PackageItem(mContext, pkgInfo);
                                if ("Private_Browser".equals(info.appTag)) {
                                    privateBrowserList.add(packageItem);
                                }
                                if ("Private_Album".equals(info.appTag)) {
                                    privateAlbumList.add(packageItem);
                                }
                                startServiceForAppLockMonitor(info.pkgName);
                            }
                        }
                    }

                    // Only the two known tags get keys. The map's size is therefore the number of
                    // those tags in the tag list, and that size becomes the grid's real cell
                    // count.
                    for (String appTag : AppConfigManager.getInstance().getPrivateAppTags()) {
                        if ("Private_Browser".equals(appTag)) {
                            privateHotAppMap.put("Private_Browser", privateBrowserList);
                        } else if ("Private_Album".equals(appTag)) {
                            privateHotAppMap.put("Private_Album", privateAlbumList);
                        }
                    }
                    // Index i runs through the tag positions. The tag's default package, when
                    // there is one, has its shortcut removed by the host activity.
                    for (int i = 0; i < privateHotAppMap.size(); i++) {
                        PackageItem package_Item = AppConfigManager.getInstance().getDefaultPrivateApp(privateHotAppMap, i);
                        if (null != package_Item && null != mActivity && mActivity instanceof HomeActivity) {
                            ((HomeActivity) mActivity).removeShortcut(package_Item.mPkgName);
                        }
                    }
                    // The fields are swapped on the handler's thread because the grid and the
                    // package receiver read them there. This post is queued before
                    // refreshAppGrid's post on the same handler, so the redraw already sees the
                    // new map.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mPrivateBrowserList = privateBrowserList;
                            mPrivateAlbumList = privateAlbumList;
                            mPrivateHotAppMap = privateHotAppMap;
                        }
                    });
                    refreshAppGrid();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Redraws the grid and gives the current map to the host activity. Both run on mHandler's
     * thread, after any field swap posted before this call.
     */
    private void refreshAppGrid() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mPkgAdapter != null) {
                    mPkgAdapter.notifyDataSetChanged();
                }
                if (mActivity != null && mActivity instanceof HomeActivity) {
                    ((HomeActivity) mActivity).setPrivateHotAppMap(mPrivateHotAppMap);
                }
            }
        });
    }
}
