/*
 * Shows a grid of apps that can be run as clones, with a button that opens a list of the other
 * installed apps. onCreateView inflates the layout, wires the grid, the interstitial ad and the
 * click handlers in initView, then starts a background thread in initAppInfo that builds the lists
 * in three passes: apps from the config, apps whose plugin is installed, and the remaining user
 * apps. After each pass refreshAppGrid posts copies to mHandler, which replaces mHotAppList and
 * mMoreAppList in place and notifies the adapter and the host activity. onResume reports
 * statistics and registers a layout listener that shows a tutorial guide once the last pass has
 * been handed over.
 */
package com.bellevo.appclonemultiaccount.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talvalia.common.statistics.Statistics;
import com.talvalia.privatealbum.widget.floatingactionbutton.AddFloatingActionButton;
import com.talvalia.sandbox.pm.PluginManager;
import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.application.AppConfigManager;
import com.bellevo.appclonemultiaccount.model.AppConfigInfo;
import com.bellevo.appclonemultiaccount.model.PackageItem;
import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.ui.activity.PackageListActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginInstallActivity;
import com.bellevo.appclonemultiaccount.ui.ViewUtil;
import com.bellevo.appclonemultiaccount.ui.widget.NonScrollableGridView;
import com.bellevo.appclonemultiaccount.ui.widget.TutorialGuides;
import com.bellevo.appclonemultiaccount.ui.widget.dragdrop.AppCell;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.bellevo.appclonemultiaccount.utils.ViewUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloneAppFragment extends BasicFragment {
    public static final String TAG = LogUtils2.getTag(CloneAppFragment.class);
    /**
     * Intent extra key under which the add button passes mMoreAppList to PackageListActivity.
     */
    public static final String KEY_MORE_APP_LIST = "key_more_app_list";

    /**
     * Apps shown in the grid, in the order the passes added them; its contents are replaced only
     * inside refreshAppGrid's posted runnable, and the adapter, item clicks and the guide read it.
     */
    private ArrayList<PackageItem> mHotAppList;
    /**
     * Package names of installed apps that are not in the grid; the same list object goes to
     * HomeActivity and into the add button's intent.
     */
    private ArrayList<String> mMoreAppList;

    private PackageAdapter mPkgAdapter;

    private View mRootView;
    private NonScrollableGridView mGridApps;
    private RelativeLayout mBtnAddMore;
    private AddFloatingActionButton mFabAddMoreButton;
    /**
     * Public because InterstitialAdListener reaches it through the fragment to swap listeners and
     * reload.
     */
    public InterstitialAd mInterstitialAd;
    /**
     * Built once in initView and reused for every load, including reloads from
     * InterstitialAdListener.
     */
    public AdRequest adRequest;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Converts space-separated 8-bit binary groups into an ASCII string
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String decode(String in) {
        // Sizes the buffer from the input length: n groups of eight digits joined by n-1 single
        // spaces take 9n-1 characters, so (length+1)/9 is n; two groups take 17 characters and
        // (17+1)/9 gives 2. The TargetApi mark is there because StandardCharsets exists only from
        // API 19.
        byte[] sdata = new byte[(in.length()+1)/9];
        // Each match is exactly eight binary digits followed by one space or the end of the input.
        Pattern bytegets = Pattern.compile("([01]{8})(?: |$)");
        Matcher bytegetsFinder = bytegets.matcher(in);
        int lastend = 0, i = 0;
        while (bytegetsFinder.find()) {
            // A match that does not start where the previous one ended means other characters sat
            // between groups, so the input is rejected.
            if (bytegetsFinder.start() != lastend) throw new IllegalArgumentException();
            // parseInt in base 2 gives 0 to 255, and the cast keeps those eight bits.
            sdata[i++] = (byte)Integer.parseInt(bytegetsFinder.group(1), 2);
            lastend = bytegetsFinder.end();
        }
        // Rejects any characters left after the last group.
        if (lastend != in.length()) throw new IllegalArgumentException();
        // Decoding as US-ASCII turns any byte above 127 into the replacement character.
        return new String(sdata, StandardCharsets.US_ASCII );

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_clone_app, container, false);
        // initView runs first so the grid, the add button and the adapter exist; initAppInfo then
        // creates or clears the lists the adapter reads and starts the loader.
        initView();
        initAppInfo();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView reads the installed and locked flags from SettingsUtils on each bind, so this
        // redraw shows changes made while the fragment was not visible.
        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }

        //show tutorial guides if not shown yet
        firstShowTutorialGuides();

        // The number of apps, not the grid's padded cell count; before the first load it is 0 and
        // the stored count is reported.
        int nApps = mHotAppList.size();
        if(nApps==0){
            nApps=SettingsUtils.getAppCount();
        }else {
            // Stores the count so a later resume, before this load finishes, can report it.
            SettingsUtils.setAppCount(nApps);
        }

        // Page-view event with action 1 and no app or click type; the click events below send
        // action 2.
        HashMap<String, String> params = new HashMap<>();
        params.put("app_name", "0");
        params.put("click_type", "0");
        params.put("action", "1");
        params.put("icon_num", String.valueOf(nApps));
        Statistics.onEvent("multiapplock_mainpage", params);


        // The screen size is only logged here, first in pixels and then converted to dp.
        int width_px = DensityUtils.getScreenWidth(mContext);
        int height_px = DensityUtils.getScreenHeight(mContext);

        LogUtils2.log(TAG, "screen width(px) = " + width_px);
        LogUtils2.log(TAG, "screen height(px) = " + height_px);

        int width_dp = DensityUtils.px2dp(mContext, width_px);
        int height_dp = DensityUtils.px2dp(mContext, height_px);

        LogUtils2.log(TAG, "screen width(dp) = " + width_dp);
        LogUtils2.log(TAG, "screen height(dp) = " + height_dp);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the guide built by the layout listener, if there is one.
        if (mBuilder != null) {
            mBuilder.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initView() {
        // Nothing can be wired before onCreateView has inflated the root view.
        if (mRootView == null) return;

        mGridApps= (NonScrollableGridView) mRootView.findViewById(R.id.grid_apps);
        // One request serves the first load here and every later reload.
        adRequest = new AdRequest.Builder().build();
        mBtnAddMore=(RelativeLayout)mRootView.findViewById(R.id.layout_btn_add_monitor);
        // The ad uses the activity captured in BasicFragment.onCreate.
        mInterstitialAd = new InterstitialAd(mActivity);
        // The listener keeps this fragment so it can reach mInterstitialAd and adRequest later.
        mInterstitialAd.setAdListener(new InterstitialAdListener(this));
        mPkgAdapter=new PackageAdapter();
        mGridApps.setAdapter(mPkgAdapter);
        // The ad unit id is kept as space-separated binary digit groups and turned into text by
        // decode; a malformed string makes decode throw IllegalArgumentException here, before any
        // load starts.
        mInterstitialAd.setAdUnitId(decode("01100011 01100001 00101101 01100001 01110000 01110000 00101101 01110000 01110101 01100010 00101101 00110001 00111001 00110100 00111000 00110001 00110010 00110011 00110101 00111001 00110101 00110111 00110110 00111000 00111001 00110100 00110000 00101111 00110101 00110111 00110001 00110110 00110100 00111001 00110001 00110011 00110001 00110011"));
        // A HomeActivity host receives references to the same adapter, grid and add button that
        // this fragment uses.
        if(mActivity!=null&& mActivity instanceof HomeActivity){
            ((HomeActivity) mActivity).setAdapter(mPkgAdapter);
            ((HomeActivity) mActivity).setGridView(mGridApps);
            ((HomeActivity) mActivity).setLayoutAddMoreApp(mBtnAddMore);
        }
        mFabAddMoreButton= (AddFloatingActionButton) mRootView.findViewById(R.id.fab_add_monitor);

        // The first load starts as soon as the view is set up, so an ad can be ready by the first
        // tap.
        mInterstitialAd.loadAd(adRequest);
        mFabAddMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes mMoreAppList as it stands at tap time. The background load fills
                // it, so an early tap can send a partial list.
                Intent intent=new Intent(mContext, PackageListActivity.class);
                intent.putExtra(KEY_MORE_APP_LIST,mMoreAppList);
                startActivity(intent);
                HashMap<String, String> params = new HashMap<>();
                params.put("app_name", "0");
                params.put("click_type", "3");
                params.put("action", "2");
                params.put("icon_num", "0");
                Statistics.onEvent("multiapplock_mainpage", params);
                // The ad is shown only if a load has finished; otherwise another load starts so a
                // later tap can show one.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.e("Ads not Loaded", "Ads not Loaded");
                    mInterstitialAd.loadAd(adRequest);
                }
            }
        });

        mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cells at or past the app count are the blank padding added by getCount and do
                // nothing when tapped.
                if (position < mHotAppList.size()) {
                    PackageItem app=mHotAppList.get(position);
                    String packageName = app.mPkgName;

                    // With the plugin installed the clone is launched directly; otherwise
                    // PluginInstallActivity is opened for that package.
                    if(SettingsUtils.isPluginInstalled(packageName)) {
                        PackageUtils.launchApp(packageName, null, true, 1);

                        // The refresh broadcast goes out once per package, because the flag is set
                        // before it is sent and later launches see it set.
                        if(!SettingsUtils.isAppRefreshed(packageName)){
                            SettingsUtils.setAppRefreshed(packageName, true);

                            //refresh app
                            Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                            intent.putExtra("key_appclone_package_name", packageName);
                            mActivity.sendBroadcast(intent);
                        }
                    }else {

                        Intent intent = new Intent(mContext, PluginInstallActivity.class);
                        intent.putExtra("key_appclone_package_name", app.mPkgName);

                        startActivity(intent);
                    }

                    if(SettingsUtils.isNewApp(app.mPkgName)){
                        SettingsUtils.setNewApp(app.mPkgName,false);
                    }

                    // The monitor service is started for the tapped app on both the launch and the
                    // install path.
                    startServiceForAppMonitor(app.mPkgName);

                    Statistics.onEvent("multiapplock_app_active");
                    mInterstitialAd.show();

                    // Click event with click type 1 and the tapped package name.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("app_name", packageName);
                    params.put("click_type", "1");
                    params.put("action", "2");
                    params.put("icon_num", "0");
                    Statistics.onEvent("multiapplock_mainpage", params);
                }
            }
        });
    }

    private void initAppInfo() {
        // The same list objects are kept when the view is recreated, so any reference already
        // passed to HomeActivity is the one refreshAppGrid later fills; clearing them drops rows
        // from the previous load.
        if (mHotAppList == null) {
            mHotAppList = new ArrayList<PackageItem>();
        } else {
            mHotAppList.clear();
        }

        if (mMoreAppList == null) {
            mMoreAppList = new ArrayList<String>();
        } else {
            mMoreAppList.clear();
        }

        // Loading runs off the main thread because it queries package lists and can sleep up to
        // 2.5 s while waiting for the plugin service.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Maps each package installed on the device to its info; both grid passes add
                    // an app only if it is found here.
                    Map<String, PackageInfo> installedInMainCache = new HashMap<>();
                    // Names added by the config pass, so the plugin pass does not add them a
                    // second time.
                    Set<String> recommendList = new HashSet<>();
                    // Every name placed in the grid, so the last pass leaves them out of moreApps.
                    Set<String> hostAppList = new HashSet<>();
                    // The passes fill these; refreshAppGrid copies them into the grid's lists on
                    // mHandler's thread, so the adapter never sees a list that another thread
                    // is changing.
                    List<PackageItem> hotApps = new ArrayList<>();
                    List<String> moreApps = new ArrayList<>();

                    // Publishes empty lists right away, before any slow query.
                    refreshAppGrid(hotApps, moreApps, false);

                    // A null result is treated as no installed apps, which leaves the cache empty,
                    // so no later pass adds anything.
                    List<PackageInfo> installedApps = PackageUtils.getInstalledPackages();
                    if (installedApps != null) {
                        LogUtils2.log(TAG, "installed apps number : " + installedApps.size());

                        for (PackageInfo info : installedApps) {
                            installedInMainCache.put(info.packageName, info);
                        }
                    } else {
                        installedApps = new ArrayList<>();
                    }

                    LogUtils2.log(TAG, "process apps in config file...");
                    AppConfigManager.getInstance();
                    // Only apps actually added count toward the cap. With a cap of 3, the first
                    // three config entries that pass every check are shown and the rest are
                    // skipped; because the check follows the add, a cap of zero or less still lets
                    // one app through.
                    int index = 0;
                    List<AppConfigInfo> configApps = AppConfigManager.getInstance().getAppConfigList();
                    for (AppConfigInfo config : configApps) {
                        // A config app is shown only if it is not excluded, is installed, is not
                        // hidden by the user, is not blocked and is present in the device cache;
                        // config order becomes grid order.
                        if (!AppConfigManager.isExcludedPackage(config.pkgName)) {
                            if (PackageUtils.isPackageInstalled(config.pkgName)) {
                                if (!SettingsUtils.isAppHidden(config.pkgName)) {
                                    if (!AppConfigManager.getInstance().isBlocked(config.pkgName)) {
                                        PackageInfo packageInfo = installedInMainCache.get(config.pkgName);
                                        if (packageInfo != null) {
                                            PackageItem pkg = new PackageItem(mContext, packageInfo);

                                            LogUtils2.log(TAG, "[recommend] add " + config.pkgName);
                                            hotApps.add(pkg);
                                            recommendList.add(config.pkgName);
                                            hostAppList.add(config.pkgName);

                                            startServiceForAppMonitor(config.pkgName);

                                            index++;
                                            if (index >= SettingsUtils.getMaxRecommendCount()) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // UI update...
                    refreshAppGrid(hotApps, moreApps, false);

                    LogUtils2.log(TAG, "process apps whose plugin installed...");
                    // Polls the plugin service up to 10 times, 250 ms apart, so for at most 2.5 s;
                    // if it is still not ready, the query below runs anyway.
                    int tryTime = 10;
                    while (!PluginManager.getInstance().isServiceReady() && tryTime > 0) {
                        Thread.sleep(250);
                        tryTime--;
                        LogUtils2.log(TAG, "try time = " + tryTime);
                    }

                    List<PackageInfo> apps = PluginManager.getInstance().getInstalledPackages(0);
                    if (apps != null) {
                        LogUtils2.log(TAG, "plugin apps number : " + apps.size());
                    } else {
                        // A null result from the plugin manager counts as no plugin apps.
                        apps = new ArrayList<>();
                    }

                    // A plugin app joins the grid after the config apps only if it is not
                    // excluded, is marked installed in settings, was not added by the config pass,
                    // is installed on the device and is not blocked; this pass does not check the
                    // hidden flag.
                    for (PackageInfo info : apps) {
                        if (!AppConfigManager.isExcludedPackage(info.packageName)) {
                            if (SettingsUtils.isPluginInstalled(info.packageName)) {
                                if (!recommendList.contains(info.packageName)) {
                                    PackageInfo packageInfo = installedInMainCache.get(info.packageName);
                                    if (packageInfo != null) {
                                        if (!AppConfigManager.getInstance().isBlocked(info.packageName)) {
                                            LogUtils2.log(TAG, "[installed] add " + info.packageName);

                                            PackageItem pkg = new PackageItem(mContext, installedInMainCache.get(info.packageName));

                                            hotApps.add(pkg);
                                            hostAppList.add(pkg.mPkgName);

                                            startServiceForAppMonitor(pkg.mPkgName);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // UI update...
                    refreshAppGrid(hotApps, moreApps, false);

                    LogUtils2.log(TAG, "process apps which are installed...");

                    // Pass three lists user apps and updated system apps, excluding this app
                    // itself, anything already in the grid and anything blocked. The add button
                    // reads this list when tapped.
                    for (PackageInfo info : installedApps) {
                        if (!(PackageUtils.isUserApp(info) || PackageUtils.isUpdatedSystemApp(info))) {
                            continue;
                        }

                        if (AppContext.getContext().getPackageName().equals(info.packageName)) {
                            continue;
                        }

                        if (hostAppList.contains(info.packageName)) {
                            continue;
                        }

                        if (AppConfigManager.getInstance().isBlocked(info.packageName)) {
                            continue;
                        }

                        moreApps.add(info.packageName);
                    }
                    // Only this last hand-over passes true, which sets mAppsLoaded and lets the
                    // tutorial guide run.
                    refreshAppGrid(hotApps, moreApps, true);
                } catch (RemoteException e) {
                    // A RemoteException or an interrupt ends loading after the hand-overs already
                    // made; this load then never sets mAppsLoaded.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Set by the loader's last hand-over, on mHandler's thread. The tutorial guide waits for it.
    private boolean mAppsLoaded;

    private void refreshAppGrid(List<PackageItem> hotApps, List<String> moreApps, final boolean last) {
        // Copies are taken on the loader thread before posting, so each posted runnable shows the
        // lists as they were at that pass, even if it runs after the next pass has started adding.
        final List<PackageItem> hotAppsNow = new ArrayList<>(hotApps);
        final List<String> moreAppsNow = new ArrayList<>(moreApps);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHotAppList.clear();
                mHotAppList.addAll(hotAppsNow);
                mMoreAppList.clear();
                mMoreAppList.addAll(moreAppsNow);
                // The OR keeps the flag true once any last hand-over has run; the earlier passes
                // send false and cannot clear it.
                mAppsLoaded |= last;
                if (mPkgAdapter != null) {
                    mPkgAdapter.notifyDataSetChanged();
                }

                // HomeActivity receives the fragment's own list objects, which later refreshes
                // change in place.
                if(mActivity!=null&& mActivity instanceof HomeActivity){
                   ((HomeActivity) mActivity).setHotAppList(mHotAppList);
                   ((HomeActivity) mActivity).setMoreAppList(mMoreAppList);
                }


            }
        });
    }
    /**
     * Builder of the guide most recently created by the layout listener; onPause dismisses it.
     */
    private TutorialGuides.Builder mBuilder;

    public void firstShowTutorialGuides() {


                // The guide anchors to the grid or the add button, so nothing is done until
                // initView has found both.
                if(mGridApps==null||mBtnAddMore==null)
                return;
        //check if need to show guide.
        final boolean isGuideFirstedShowed = SettingsUtils.isFirstGuideShown();
        // Both flags are captured now, and the listener decides from these values even if a guide
        // is shown before it fires.
        final boolean isGuideSecondedShowed = SettingsUtils.isSecondGuideShown();

        //return directly if showed already
        if (isGuideFirstedShowed && isGuideSecondedShowed) {
            return;
        }

        // The guide waits for a layout pass so that cell views exist and their on-screen positions
        // can be measured.
        mGridApps.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layouts before the loader's last hand-over leave the listener in place; the
                // first one after it tries the guide once. Every onResume registers a new one.
                if (!mAppsLoaded) return;
                ViewUtils.removeOnGlobalLayoutListener(mGridApps, this);

                if (mHotAppList != null) {
                    try {
                        int appNum = mHotAppList.size();
                        String desc = "";

                        View parentView = null;
                        View anchor = null;
                        RectF anchorRect = null;

                        //create guide builder
                        mBuilder = new TutorialGuides.Builder(mActivity);

                        // Three cases: no apps means the first guide points at the add button;
                        // apps with no plugin installed means the first guide points at the first
                        // cell's icon; otherwise the second guide points at the icon of the first
                        // installed app. Each flag is set only from onShow, so only when a guide
                        // really appears.
                        if (appNum == 0) {
                            //there is no app in grid view
                            if (isGuideFirstedShowed) {
                                //return directly if showed already
                                return;
                            } else {
                                desc = getString(R.string.tip_txt_add_monitor_fcab);

                                mBuilder.setAnchorView(mBtnAddMore);
                                mBuilder.setOnShowListener(new TutorialGuides.OnShowListener() {
                                    @Override
                                    public void onShow(TutorialGuides guide) {
                                        //set flag after showed
                                        SettingsUtils.setFirstGuideShown(true);
                                    }
                                });
                            }
                        } else {
                            // Finds the first grid position whose plugin is installed, or leaves
                            // -1 if there is none.
                            int installedIndex = -1;
                            for (int i = 0; i < mHotAppList.size(); i++) {
                                if (SettingsUtils.isPluginInstalled(mHotAppList.get(i).mPkgName)) {
                                    installedIndex = i;
                                    break;
                                }
                            }

                            if (installedIndex == -1) {
                                if (isGuideFirstedShowed) {
                                    //return directly if showed already
                                    return;
                                } else {
                                    desc = getString(R.string.tip_txt_install_twin_app);

                                    parentView = mGridApps.getChildAt(0);

                                    mBuilder.setRoundAnchor(true);
                                    mBuilder.setOnShowListener(new TutorialGuides.OnShowListener() {
                                        @Override
                                        public void onShow(TutorialGuides guide) {
                                            //set flag after showed
                                            SettingsUtils.setFirstGuideShown(true);
                                        }
                                    });
                                }
                            } else {
                                if (installedIndex >= 0 && installedIndex < mHotAppList.size()) {
                                    if (isGuideSecondedShowed) {
                                        //return directly if showed already
                                        return;
                                    } else {
                                        desc = getString(R.string.tip_txt_retap_twin_app);

                                        // getChildAt takes an index among the grid's attached
                                        // child views and returns null when no child has that
                                        // index; the null check below then skips the guide.
                                        parentView = mGridApps.getChildAt(installedIndex);

                                        mBuilder.setRoundAnchor(true);
                                        mBuilder.setOnShowListener(new TutorialGuides.OnShowListener() {
                                            @Override
                                            public void onShow(TutorialGuides guide) {
                                                //set flag after showed
                                                SettingsUtils.setSecondGuideShown(true);
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // With apps the anchor is the chosen cell's icon and its on-screen rect;
                        // with no apps, setAnchorView has already set the add button as the
                        // anchor, so this step is skipped.
                        if (appNum != 0) {
                            if (parentView == null) {
                                return;
                            }
                            anchor = parentView.findViewById(R.id.img_app_icon);
                            if (anchor == null) {
                                return;
                            }
                            anchorRect = ViewUtils.getViewRect(anchor);

                            //set anchor
                            mBuilder.setAnchor(anchor, anchorRect);
                        }

                        mBuilder.setDescription(desc)
                                .setGravity(Gravity.TOP)
                                .build()
                                .show();
                    } catch (Exception e) {
                        // Any failure while building or showing the guide is only printed; the
                        // shown flags are set only from onShow.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called from the loader thread and from item clicks; it starts the service through the
     * activity captured in onCreate, passing the package under add_app_monitor_target.
     */
    private void startServiceForAppMonitor(String targetPkg) {
        Intent intent = new Intent(mContext, SecondaryAccountService.class);
        intent.putExtra("add_app_monitor_target", targetPkg);
        mActivity.startService(intent);
    }

    /**
     * Shows mHotAppList in the grid padded with blank cells; positions past the list size have a
     * null item and draw with all their views invisible.
     */
    private class PackageAdapter extends BaseAdapter {
        private AbsListView.LayoutParams mItemLayoutParams;

        public PackageAdapter() {
            // Cells are square and a quarter of the screen width wide; a 1080 px wide screen gives
            // 270 px cells.
            int screenWidth = DensityUtils.getScreenWidth(AppContext.getContext());
            int cellSize = screenWidth / 4;

            mItemLayoutParams = new AbsListView.LayoutParams(cellSize, cellSize);
        }

        @Override
        public int getCount() {
            // The grid has at least 20 cells; above 20 the count is rounded up to a multiple of 3,
            // so 22 apps gives 22 % 3 = 1, plus 2 makes 24 cells, while 21 apps stays at 21.
            int count = mHotAppList == null ? 0 : mHotAppList.size();
            if (count <= 20) {
                count = 20;
            } else {
                int d = count % 3;
                if (d == 0) {
                    //do nothing
                } else {
                    d = 3 - d;
                    count += d;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            // Padding positions return null.
            if (position < mHotAppList.size()) {
                item = mHotAppList.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                // New cells are created only when there is no view to reuse.
                v = new AppCell(mContext, "tag_general_app");
            } else {
                v = convertView;
            }
            ImageView isActiveImg = ViewUtil.findView(v, R.id.img_paw_print);
            ImageView iconImg = ViewUtil.findView(v, R.id.img_app_icon);
            TextView label = ViewUtil.findView(v, R.id.txt_app_name);
            ImageView isLockImg = ViewUtil.findView(v, R.id.img_lock);

            // Both branches set the visibility of all four views, so a reused cell never keeps an
            // icon or badge from its previous position.
            if (position < mHotAppList.size()) {
                PackageItem item = mHotAppList.get(position);

                // The paw print marks an app whose plugin is installed, and the lock image marks a
                // locked app.
                if (SettingsUtils.isPluginInstalled(item.mPkgName)) {
                    isActiveImg.setVisibility(View.VISIBLE);
                } else {
                    isActiveImg.setVisibility(View.INVISIBLE);
                }

                label.setText(item.mLabel);
                iconImg.setBackground(PackageUtils.getAppIcon(item.mPkgName));
                iconImg.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);

                if (SettingsUtils.isAppLocked(item.mPkgName)) {
                    isLockImg.setVisibility(View.VISIBLE);
                } else {
                    isLockImg.setVisibility(View.INVISIBLE);
                }
            } else {
                isActiveImg.setVisibility(View.INVISIBLE);
                iconImg.setVisibility(View.INVISIBLE);
                label.setVisibility(View.INVISIBLE);
                isLockImg.setVisibility(View.INVISIBLE);
            }

            // The square size is applied on every bind, to new and reused cells alike.
            v.setLayoutParams(mItemLayoutParams);

            return v;
        }
    }
    /**
     * A Handler created without a looper binds to the looper of the thread that builds the
     * fragment; refreshAppGrid posts to it from the loader thread.
     */
    public Handler mHandler = new Handler();
}
