/*
 * Pattern screen with two modes, switched by setResetStatus. In check mode the
 * LockPatternController drives the pattern view and reports through resultListener. In reset mode
 * recordListener takes the view's listener, keeps the first drawing in firstPattern, and saves the
 * pattern once a second drawing matches it. Both modes end in notifyUnlock. updateHint picks the
 * hint from resetStatus and firstPattern, and clearRunnable wipes a wrong drawing 600 ms after it
 * is shown.
 */
package com.bellevo.appclonemultiaccount.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView.Cell;

import java.util.List;

/**
 * The lock screen of the private space and the password screen. In reset status it records a new
 * pattern, drawn twice to confirm, and stores it; otherwise LockPatternController checks the
 * stored pattern. Either way the unlock listener hears when it is done.
 */
public class AppLockScreenView extends RelativeLayout {

    public interface OnUnlockListener {
        void onUnlock();
    }

    /** Shorter patterns are refused. */
    private static final int MIN_CELLS = 3;
    /**
     * Path colour on the white background; on the dark background the path is white.
     */
    private static final int PATH_COLOR_ON_WHITE = 0xFF3F51B5;

    private final LockPatternView patternView;
    private final TextView hintView;
    private final LockPatternController controller;
    private OnUnlockListener unlockListener;
    /**
     * Starts false, matching the controller started in the constructor; recordListener is attached
     * only through setResetStatus(true).
     */
    private boolean resetStatus = false;
    private boolean whiteBackground = false;
    /** The first drawing of a new pattern, waiting for its confirmation. */
    private String firstPattern = null;

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    public AppLockScreenView(Context context) {
        this(context, null);
    }

    public AppLockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_app_lock_screen, this, true);
        patternView = (LockPatternView) findViewById(R.id.lockPatternView);
        hintView = (TextView) findViewById(R.id.lock_hint);
        // resultListener is a field declared below, but field initializers run before the
        // constructor body, so it is already set here.
        controller = new LockPatternController(this, resultListener);
        controller.start();
        applyBackground();
        updateHint();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        unlockListener = listener;
    }

    /** Starts over: no pattern drawn and no first drawing kept. */
    public void init() {
        resetLock();
    }

    public void resetLock() {
        firstPattern = null;
        // A clear still pending from an earlier wrong drawing would otherwise wipe a pattern the
        // user starts afterwards.
        removeCallbacks(clearRunnable);
        controller.cancelReset();
        patternView.clearPattern();
        updateHint();
    }

    public void clearLock() {
        resetLock();
    }

    public void pause() {
        resetLock();
    }

    /** True records a new pattern; false checks the stored one. */
    public void setResetStatus(boolean reset) {
        // Only a real change swaps listeners; calling with the current value just refreshes the
        // hint, so a first drawing held in firstPattern survives it.
        if (resetStatus != reset) {
            resetStatus = reset;
            firstPattern = null;
            if (reset) {
                // From here on, drawings go only to recordListener until setResetStatus(false) is
                // called.
                patternView.setOnPatternListener(recordListener);
            } else {
                // Gives the pattern view back to the controller's check.
                controller.start();
                applyBackground();
            }
        }
        updateHint();
    }

    public void setIsWhiteBackground(boolean white) {
        whiteBackground = white;
        applyBackground();
    }

    public void refresh() {
        applyBackground();
        // In reset mode the view is cleared and made visible here; in check mode
        // controller.showView decides what is shown.
        if (resetStatus) {
            patternView.clearPattern();
            patternView.setVisibility(VISIBLE);
        } else {
            controller.showView();
        }
        updateHint();
    }

    private void applyBackground() {
        setBackgroundColor(whiteBackground ? Color.WHITE : 0xFF263238);
        hintView.setTextColor(whiteBackground ? 0xFF212121 : Color.WHITE);
        patternView.setGreenPathPaintColor(whiteBackground ? PATH_COLOR_ON_WHITE : Color.WHITE);
    }

    /**
     * Three hints: check mode, reset waiting for the first drawing, and reset waiting for the
     * confirmation.
     */
    private void updateHint() {
        if (!resetStatus) {
            hintView.setText(R.string.private_lock_draw_pattern);
        } else if (firstPattern == null) {
            hintView.setText(R.string.private_lock_draw_new_pattern);
        } else {
            hintView.setText(R.string.private_lock_confirm_pattern);
        }
    }

    private void notifyUnlock() {
        if (unlockListener != null) {
            unlockListener.onUnlock();
        }
    }

    private void showWrong(int hintRes) {
        hintView.setText(hintRes);
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        // The red drawing stays for 600 ms, then clearRunnable empties the view and returns it to
        // Correct; onPatternStart cancels the clear if the user draws sooner.
        postDelayed(clearRunnable, 600);
    }

    private final LockPatternController.PatternResultListener resultListener = new LockPatternController.PatternResultListener() {
        @Override
        public void onWrongLong() {
            hintView.setText(R.string.private_lock_wrong_pattern);
        }

        @Override
        public void onWrongShort() {
            hintView.setText(R.string.private_lock_too_short);
        }

        @Override
        public void onPatternCorrect() {
            // Cleared before the listener runs, so the solved pattern is not left on screen.
            patternView.clearPattern();
            notifyUnlock();
        }
    };

    private final LockPatternView.OnPatternListener recordListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            // Cancels the pending clear so it cannot erase the drawing now under way.
            removeCallbacks(clearRunnable);
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {
        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            // Example: a two-dot stroke gets the too-short hint with firstPattern untouched, so a
            // short confirmation keeps the first drawing.
            if (pattern.size() < MIN_CELLS) {
                showWrong(R.string.private_lock_too_short);
            } else if (firstPattern == null) {
                // Stored as the string from LockPatternUtils.cellsToString; the confirmation is
                // converted the same way and compared with equals.
                firstPattern = LockPatternUtils.cellsToString(pattern);
                patternView.clearPattern();
                updateHint();
            } else if (firstPattern.equals(LockPatternUtils.cellsToString(pattern))) {
                // Only a matching second drawing is saved; clearing firstPattern makes a later
                // reset begin again from the first drawing.
                LockPatternUtils.savePattern(pattern);
                firstPattern = null;
                patternView.clearPattern();
                notifyUnlock();
            } else {
                // The confirmation differs: start over from the first drawing.
                firstPattern = null;
                showWrong(R.string.private_lock_not_match);
            }
        }
    };
}
