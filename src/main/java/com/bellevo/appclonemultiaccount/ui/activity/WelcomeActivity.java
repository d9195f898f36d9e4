/*
 * Shows a three-page introduction on the first launch only and otherwise forwards straight to
 * HomeActivity. startType reads the my_first_time flag and clears it at once, so the introduction
 * appears a single time even if the user leaves it early. The pages are inflated up front, held in
 * pages and served by WelcomePageAdapter, with a row of dots that onPageSelected recolors. The
 * start button or a swipe-out reported by the pager opens HomeActivity and closes this screen.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.ui.widget.CustomViewPager;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    public static final String TAG = LogUtils2.getTag(WelcomeActivity.class);

    private CustomViewPager viewPager;
    private List<View> pages;
    private LinearLayout dotsContainer;

    String PREFS_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mw);
        // Must be set before startType, which uses it as the preferences file name.
        PREFS_NAME = "MyPrefsFile";
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
        // finish() in startType does not end onCreate, so the pager below is still built before
        // the activity closes.
        startType();

        dotsContainer = (LinearLayout) findViewById(R.id.dots_container);

        pages = new ArrayList<>();

        // Top padding for each note is 17% of the screen width, truncated to int: a
        // 1080-pixel-wide screen gives 183.
        int space = (int) (DensityUtils.getScreenWidth(this) * 0.17);
        View page1 = LayoutInflater.from(this).inflate(R.layout.list_item_mw_content, null);
        ImageView ivPicture = (ImageView) page1.findViewById(R.id.iv_picture);
        boolean isChina = getResources().getConfiguration().locale.getCountry().equals("CN");
        if (isChina) {
        }
        TextView tvNote = (TextView) page1.findViewById(R.id.tv_note);
        tvNote.setPadding(0, space, 0, 0);
        pages.add(page1);

        View page2 = LayoutInflater.from(this).inflate(R.layout.list_item_mw_content2, null);
        TextView tvNote2 = (TextView) page2.findViewById(R.id.tv_note);
        tvNote2.setPadding(0, space, 0, 0);
        pages.add(page2);

        View page3 = LayoutInflater.from(this).inflate(R.layout.list_item_mw_content3, null);
        TextView tvNote3 = (TextView) page3.findViewById(R.id.tv_note);
        tvNote3.setPadding(0, space, 0, 0);
        pages.add(page3);

        // Each dot is an 8 dp square with a 12 dp left margin, drawn with the unselected
        // background until a page is selected.
        for (int i = 1; i < pages.size(); i++) {
            View dot = new View(this);
            dot.setBackgroundResource(R.drawable.dbg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dipToPx(this, 8.0F), DensityUtils.dipToPx(this, 8.0F));
            lp.setMargins(DensityUtils.dipToPx(this, 12.0F), 0, 0, 0);
            dotsContainer.addView(dot, lp);
        }

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new WelcomePageAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Marks the dot at the selected position and resets every other one to the
                // unselected background.
                for (int i = 0; i < pages.size(); i++) {
                    if (i == position) {
                        dotsContainer.getChildAt(i).setBackgroundResource(R.drawable.dbg_selected);
                    } else {
                        dotsContainer.getChildAt(i).setBackgroundResource(R.drawable.dbg);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // When CustomViewPager reports a swipe out, HomeActivity opens just as it does from the
        // start button.
        viewPager.setOnSwipeOutListener(new CustomViewPager.SwipeOutListener() {
            @Override
            public void onSwipeOut() {
                LogUtils2.log(TAG, "onSwipeOutAtEnd");
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    /**
     * On the first call it stores false with a synchronous commit and stays on this screen. On
     * later launches it starts HomeActivity and finishes.
     */
    public void startType() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isFirstTime = settings.getBoolean("my_first_time", true);

        if (isFirstTime) {
            settings.edit().putBoolean("my_first_time", false).commit();

        } else {
            Intent it = new Intent(this, HomeActivity.class);
            startActivity(it);
            finish();
        }

    }

    /**
     * Serves the prebuilt pages: instantiateItem adds the stored view for a position and
     * destroyItem removes it, so the same view can be added again later. The returned key is the
     * view itself, which is why isViewFromObject compares by identity.
     */
    public class WelcomePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
