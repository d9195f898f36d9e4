/*
 * Main screen hosting two pages, clone and private, whose fragments register their grid, adapters,
 * lists and handler back into this activity through the setters. The activity then changes the
 * clone lists in place: on every resume it moves newly cloned apps from the more list into the hot
 * list, and a long press on a hot cell leads through PluginRemoveActivity and onActivityResult to
 * removeClone, which reverses that move. Page changes drive the private fragment's tutorial dialog
 * through its handler. Each list change also reaches SecondaryAccountService, one by a start
 * intent and the other by the ClearApp broadcast.
 */
package com.bellevo.appclonemultiaccount;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.model.PackageItem;
import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.ui.activity.AboutActivity;
import com.bellevo.appclonemultiaccount.ui.activity.FAQActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginLoadActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginRemoveActivity;
import com.bellevo.appclonemultiaccount.ui.activity.SettingActivity;
import com.bellevo.appclonemultiaccount.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;
import com.bellevo.appclonemultiaccount.ui.fragment.PrivateAppFragment;
import com.bellevo.appclonemultiaccount.ui.widget.NonScrollableGridView;
import com.bellevo.appclonemultiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.bellevo.appclonemultiaccount.utils.ActivityUtils;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.talvalia.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The main screen: the clone page and the private page in a ViewPager, and a title bar that opens
 * Settings, FAQ, Feedback and About. The fragments hand it their grids, adapters and lists.
 */
public class HomeActivity extends FragmentActivity {
    /**
     * Ties PluginRemoveActivity's answer to removeClone in onActivityResult.
     */
    static final int REQUEST_REMOVE_CLONE = 1;

    private ViewPager mViewPager;
    private TextView mTabClone;
    private TextView mTabPrivate;
    /**
     * Page index the pager last came to rest on; it starts at 0, so settling on the clone page at
     * start sends nothing.
     */
    private int mSettledPage;

    private BaseAdapter mAdapter;
    private NonScrollableGridView mGridView;
    private RelativeLayout mLayoutAddMoreApp;
    /**
     * Both lists are the objects the clone fragment handed in, so adding and removing here changes
     * what its adapter shows.
     */
    private ArrayList<PackageItem> mHotAppList;
    private ArrayList<String> mMoreAppList;

    private BaseAdapter mPrivateAdapter;
    private NonScrollableGridView mPrivateGridView;
    private Handler mPrivateHandler;
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    private String mCurrentLaunchPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        openOnClick(R.id.btn_home_settings, SettingActivity.class);
        openOnClick(R.id.btn_home_faq, FAQActivity.class);
        openOnClick(R.id.btn_home_feedback, SuggestionFeedbackActivity.class);
        openOnClick(R.id.btn_home_about, AboutActivity.class);

        mTabClone = (TextView) findViewById(R.id.tab_home_clone);
        mTabPrivate = (TextView) findViewById(R.id.tab_home_private);
        mViewPager = (ViewPager) findViewById(R.id.pager_home);
        // Position 0 is the clone page and every other position the private page; getCount fixes
        // the pager at two pages.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CloneAppFragment() : new PrivateAppFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // Leaving for the clone page hides the private tutorial; the handler stays null
                // until the private fragment registers it, and until then nothing is sent.
                if (mPrivateHandler != null && position == 0) {
                    mPrivateHandler.sendEmptyMessage(PrivateAppFragment.MSG_HIDE_TUTORIAL_DIALOG);
                }
            }

            /** The private cells that the tutorial points at are on screen once the pager settles. */
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a settle on a different page counts, so a drag that springs back to the
                // same page sends nothing; the tutorial is shown only on settling onto page 1.
                if (state != ViewPager.SCROLL_STATE_IDLE || mSettledPage == mViewPager.getCurrentItem()) {
                    return;
                }
                mSettledPage = mViewPager.getCurrentItem();
                if (mPrivateHandler != null && mSettledPage == 1) {
                    mPrivateHandler.sendEmptyMessage(PrivateAppFragment.MSG_SHOW_TUTORIAL_DIALOG);
                }
            }
        });
        mTabClone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mTabPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        // The opening page gets no page-selected event, so the clone tab is marked here by hand.
        selectTab(0);
    }

    private void openOnClick(int id, final Class<? extends Activity> target) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, target));
            }
        });
    }

    /**
     * Exactly one of the two tabs ends up selected for positions 0 and 1.
     */
    private void selectTab(int position) {
        mTabClone.setSelected(position == 0);
        mTabPrivate.setSelected(position == 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so clones made on another screen appear when the user comes back.
        showNewClones();
        UpgradeDialogWrapper upgrade = UpgradeDialogWrapper.getInstance();
        if (upgrade.shouldShowUpgradeDialog()) {
            upgrade.showUpgradeDialog(this);
        }
    }

    /** Moves apps cloned from the "add more" list, e.g. through PackageListActivity, into the grid. */
    private void showNewClones() {
        // Before the clone fragment has registered both lists there is nothing to move.
        if (mHotAppList == null || mMoreAppList == null) {
            return;
        }
        boolean changed = false;
        // The iterator's own remove lets entries leave mMoreAppList during the loop without a
        // ConcurrentModificationException.
        for (Iterator<String> it = mMoreAppList.iterator(); it.hasNext(); ) {
            String pkg = it.next();
            if (!SettingsUtils.isPluginInstalled(pkg)) {
                continue;
            }
            try {
                // With the more list [a, b] and only a installed as a clone, a gets a cell in the
                // hot list, leaves the more list and joins the service's monitored set, while b
                // stays; a package the device no longer has stays in the more list.
                PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
                mHotAppList.add(new PackageItem(this, info));
                it.remove();
                changed = true;
                // add_app_monitor_target adds the package to the service's monitored set, so its
                // shade can show when it comes to the front.
                Intent intent = new Intent(this, SecondaryAccountService.class);
                intent.putExtra("add_app_monitor_target", pkg);
                startService(intent);
            } catch (PackageManager.NameNotFoundException e) {
                // the app left the device
            }
        }
        // The adapter is told once after the loop rather than once per app.
        if (changed && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must hold; a cancelled screen or a result without key_remove_confirm
        // leaves the clone in place.
        if (requestCode == REQUEST_REMOVE_CLONE && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("key_remove_confirm", false)) {
            removeClone(data.getStringExtra("key_appclone_package_name"));
        }
    }

    /**
     * Uninstalls the clone from the engine (PluginRemoveActivity already cleared its data when
     * asked), clears its installed flag, takes its cell off the grid and sends ClearApp. The app
     * goes back to the "add more" list.
     */
    private void removeClone(String pkg) {
        if (pkg == null) {
            return;
        }
        // Once the engine copy is gone and the installed flag is cleared, the long-press check and
        // showNewClones treat the package as not cloned.
        PluginManager.getInstance().uninstallPackage(pkg);
        SettingsUtils.setPluginInstalled(pkg, false);
        if (mHotAppList != null) {
            // Every cell holding the package is removed, duplicates included.
            for (Iterator<PackageItem> it = mHotAppList.iterator(); it.hasNext(); ) {
                if (pkg.equals(it.next().mPkgName)) {
                    it.remove();
                }
            }
        }
        // The contains check keeps the more list free of duplicates when the same package is
        // removed twice.
        if (mMoreAppList != null && !mMoreAppList.contains(pkg)) {
            mMoreAppList.add(pkg);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // On this action the service cancels the notification whose id is the package's hashCode.
        Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
        intent.putExtra("key_appclone_package_name", pkg);
        sendBroadcast(intent);
    }

    /** Asks the launcher to remove the home-screen shortcut of the package's clone. */
    public void removeShortcut(String pkg) {
        // The launcher is given the app name plus an intent naming PluginLoadActivity with the
        // package extra to identify which shortcut to drop.
        Intent launch = new Intent(this, PluginLoadActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.putExtra("key_appclone_package_name", pkg);
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, PackageUtils.getAppName(this, pkg));
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        sendBroadcast(intent);
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    /** A long press on a cloned app asks PluginRemoveActivity whether to remove it. */
    public void setGridView(NonScrollableGridView gridView) {
        mGridView = gridView;
        // A position past the hot list or a package that is not installed returns false, leaving
        // the long press unhandled by this listener.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mHotAppList == null || position >= mHotAppList.size()) {
                    return false;
                }
                String pkg = mHotAppList.get(position).mPkgName;
                if (!SettingsUtils.isPluginInstalled(pkg)) {
                    return false;
                }
                Intent intent = new Intent(HomeActivity.this, PluginRemoveActivity.class);
                intent.putExtra("key_appclone_package_name", pkg);
                // The answer comes back through onActivityResult under REQUEST_REMOVE_CLONE.
                startActivityForResult(intent, REQUEST_REMOVE_CLONE);
                return true;
            }
        });
    }

    public void setLayoutAddMoreApp(RelativeLayout layout) {
        mLayoutAddMoreApp = layout;
    }

    public void setHotAppList(ArrayList<PackageItem> list) {
        mHotAppList = list;
    }

    public void setMoreAppList(ArrayList<String> list) {
        mMoreAppList = list;
    }

    public void setPrivateAdapter(BaseAdapter adapter) {
        mPrivateAdapter = adapter;
    }

    public void setPrivateGridView(NonScrollableGridView gridView) {
        mPrivateGridView = gridView;
    }

    /**
     * The pager listener uses this handler to show and hide the tutorial dialog; until it is set,
     * page changes send nothing.
     */
    public void setPrivateHandler(Handler handler) {
        mPrivateHandler = handler;
    }

    public void setPrivateHotAppMap(HashMap<String, ArrayList<PackageItem>> map) {
        mPrivateHotAppMap = map;
    }

    /** The package the private page launched last. */
    public void setCurrentLaunchPackage(String pkg) {
        mCurrentLaunchPackage = pkg;
    }
}
