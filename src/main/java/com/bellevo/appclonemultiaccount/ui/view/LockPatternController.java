/*
 * Wires the LockPatternView inside a given root view to a pattern listener and reports each
 * attempt's result to a PatternResultListener. start must run first, because setupView assigns
 * patternView and handler, which the other methods and callbacks use. A correct pattern clears the
 * lock-pending setting and notifies the listener. A wrong one is shown in Wrong mode, and a
 * delayed message clears the grid 600 ms later unless a new stroke or cancelReset removes it
 * first.
 */
package com.bellevo.appclonemultiaccount.ui.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView.Cell;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.DensityUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.List;

public class LockPatternController {
    private View rootView = null;
    private LockPatternView patternView = null;
    private Handler handler = null;
    private PatternResultListener listener = null;
    //预设配置
    private static final int whiteColor = Color.parseColor("#FFFFFFFF");

    public LockPatternController(View rootView, PatternResultListener listener) {
        this.rootView = rootView;
        this.listener = listener;
    }

    public void start() {
        setupView();
    }

    private void setupView() {
        if (rootView != null) {
            // The view is cast to RelativeLayout.LayoutParams below, so its parent must be a
            // RelativeLayout or the cast throws ClassCastException.
            patternView = (LockPatternView) rootView.findViewById(R.id.lockPatternView);
            patternView.setOnPatternListener(patternListener);
            patternView.setInArrowMode(false);
            patternView.setInCircleMode(false);
            patternView.setBitmapBtnDefault(R.drawable.pattern_default);
            patternView.setBitmapBtnTouched(R.drawable.pattern_touched);
            patternView.setGreenPathPaintColor(whiteColor);
            int fullWidth = DensityUtils.getScreenWidth(AppContext.getContext());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)patternView.getLayoutParams();
            // Sizes a square at three quarters of the screen width, for example 1080 px wide gives
            // 810 × 810.
            layoutParams.width = fullWidth * 3 / 4;
            layoutParams.height = fullWidth * 3 / 4;
            patternView.setLayoutParams(layoutParams);
            // The no-argument Handler binds to the calling thread's Looper, so start must be
            // called on a thread that has one, normally the main thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: {
                            // clear the wrong pattern after the delay
                            if (patternView != null) {
                                patternView.clearPattern();
                            }
                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Drops any pending clear, so a wrong pattern stays on screen.
     */
    public void cancelReset() {
        handler.removeMessages(1);
    }

    /**
     * Resets the grid before showing it and applies the current stealth-mode setting.
     */
    public void showView() {
        patternView.clearPattern();
        patternView.setVisibility(View.VISIBLE);
        if (patternView != null) {
            patternView.setInStealthMode(SettingsUtils.isStealthMode());
        }
    }

    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternCellAdded(List<Cell> pattern) {
        }

        @Override
        public void onPatternStart() {
            // A new stroke cancels the pending clear so it cannot wipe the pattern being drawn.
            handler.removeMessages(1);
        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            if (LockPatternUtils.checkPattern(pattern)) {
                SettingsUtils.setLockPending(false);
                listener.onPatternCorrect();
            } else {
                // Message 1 is the handler's only case, and it clears the grid after 600 ms.
                handler.sendEmptyMessageDelayed(1, 600);
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Three or more cells count as a long wrong attempt; null, one or two cells count
                // as short.
                if (pattern != null && pattern.size() > 2) {
                    listener.onWrongLong();
                } else {
                    listener.onWrongShort();
                }
            }
        }

        @Override
        public void onPatternCleared() {
        }
    };

    public interface PatternResultListener {
        void onWrongLong();

        void onWrongShort();

        void onPatternCorrect();
    }

}
