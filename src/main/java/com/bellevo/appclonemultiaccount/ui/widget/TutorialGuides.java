/*
 * Builds a tutorial bubble in a PopupWindow from a Builder's settings and places it by hand next
 * to an anchor view or rectangle. build() passes the Builder to the private constructor, which
 * inflates the bubble layout, fills in the text and wires the tap and dismiss callbacks. show()
 * then measures the content, works out the screen position, shows the window and calls the show
 * listener. The guide keeps the Builder, so show() reads the anchor as it is at that moment, and
 * the Builder keeps the last guide so that its own dismiss() can close it.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.utils.ViewUtils;

/**
 * A tutorial bubble: a PopupWindow whose content ArrowRectangleView draws, with the arrow on top
 * pointing at the anchor, so it goes below the anchor when it fits there and above it otherwise. A
 * bubble without an arrow goes above the anchor for Gravity.TOP when it fits, below it otherwise.
 * Tapping the bubble dismisses it.
 */
public class TutorialGuides {

    public interface OnShowListener {
        void onShow(TutorialGuides guide);
    }

    public interface OnTutorialDismissListener {
        void onDismiss(TutorialGuides guide);
    }

    /**
     * Shared with the Builder: show() reads the anchor, rectangle, gravity and offset from it at
     * call time, not from copies.
     */
    private final Builder mBuilder;
    private final PopupWindow mPopup;

    private TutorialGuides(final Builder b) {
        mBuilder = b;
        LayoutInflater inflater = LayoutInflater.from(b.activity);
        View content;
        TextView text;
        // A custom layout wins over the arrow setting; with customTextId -1 no view gets the
        // builder's text.
        if (b.customLayout != 0) {
            content = inflater.inflate(b.customLayout, null);
            text = b.customTextId != -1 ? (TextView) content.findViewById(b.customTextId) : null;
        } else {
            // Without a custom layout, the arrow flag picks the bubble layout or the plain one;
            // the text goes into R.id.tutorial_text and is skipped if the layout has no such view.
            content = inflater.inflate(b.arrowVisible ? R.layout.home_tutorial_bubble : R.layout.home_tutorial_bubble_plain, null);
            text = (TextView) content.findViewById(R.id.tutorial_text);
        }
        if (text != null) {
            text.setText(b.text);
            // A maxWidth of 0 (the default) leaves the text view's own width limit in place.
            if (b.maxWidth > 0) {
                text.setMaxWidth(b.maxWidth);
            }
        }
        // Any tap on the bubble closes it, which in turn fires the dismiss listener set below.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Created without focus, so the activity below keeps key input while the bubble shows.
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background leaves the bubble's look to its layout while giving the
        // window the background that outside-touch dismissal relies on.
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(b.dismissOnTouch);
        // Runs whenever the window closes: a tap on the bubble, an outside touch, or dismiss()
        // from the guide or the Builder. The listener is read from the Builder at that moment.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (b.dismissListener != null) {
                    b.dismissListener.onDismiss(TutorialGuides.this);
                }
            }
        });
    }

    /** Shows the bubble next to the anchor, centred on it and kept within the screen width. */
    public void show() {
        View anchor = mBuilder.anchor;
        // Nothing shows when there is no anchor or it is not attached to a window, since
        // showAtLocation needs the anchor's window token.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        // A rectangle given with setAnchor wins over the bounds ViewUtils.getViewRect reports for
        // the view.
        RectF rect = mBuilder.anchorRect != null ? mBuilder.anchorRect : ViewUtils.getViewRect(anchor);
        if (mBuilder.roundAnchor) {
            // Shrinks the rectangle to the square around its inscribed circle: a 100 by 60 rect
            // centred at (50, 30) gives r 30 and becomes (20, 0)-(80, 60).
            float r = Math.min(rect.width(), rect.height()) / 2;
            rect = new RectF(rect.centerX() - r, rect.centerY() - r, rect.centerX() + r, rect.centerY() + r);
        }
        View content = mPopup.getContentView();
        // UNSPECIFIED lets the content take its natural size, so only the maxWidth set in the
        // constructor limits wide text.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        DisplayMetrics screen = anchor.getResources().getDisplayMetrics();
        int w = content.getMeasuredWidth();
        // Centres the bubble on the anchor but pulls it left so its right edge stays on screen;
        // the left edge is clamped to 0 when shown. Example: screen 1080, w 400, centerX 1000
        // gives min(800, 680) = 680.
        int x = Math.min((int) (rect.centerX() - w / 2f), screen.widthPixels - w);
        int h = content.getMeasuredHeight();
        // With the built-in arrow layout, the bubble goes above only when placing it below would
        // pass the screen bottom. With the plain or a custom layout, gravity decides, and only
        // Gravity.TOP means above; the default BOTTOM keeps it below.
        boolean above = mBuilder.arrowVisible && mBuilder.customLayout == 0
                ? rect.bottom + h > screen.heightPixels
                : mBuilder.gravity == Gravity.TOP;
        // Above needs room: when the anchor's top is less than h, the bubble falls back to sitting
        // just below the anchor. Example: h 200 and rect.top 150 give y = rect.bottom.
        int y = above && rect.top >= h ? (int) rect.top - h : (int) rect.bottom;
        // offsetY is added after the side is chosen, and both coordinates are clamped at 0 so the
        // window is never placed at negative coordinates.
        mPopup.showAtLocation(anchor, Gravity.START | Gravity.TOP, Math.max(0, x), Math.max(0, y + mBuilder.offsetY));
        if (mBuilder.showListener != null) {
            mBuilder.showListener.onShow(this);
        }
    }

    public void dismiss() {
        // Guarded so that a call on a bubble that was never shown, or is already closed, does
        // nothing.
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    /**
     * Each setter returns the Builder for chaining. After build(), the layout, text, max width and
     * outside-touch choice are fixed, but anchor, rectangle, roundness, gravity, offset and both
     * listeners are still read from here later.
     */
    public static class Builder {
        private final Activity activity;
        private View anchor;
        private RectF anchorRect;
        private boolean roundAnchor;
        private String text;
        /**
         * Any value other than Gravity.TOP places an arrowless bubble below the anchor.
         */
        private int gravity = Gravity.BOTTOM;
        private int maxWidth;
        private boolean arrowVisible = true;
        private int customLayout;
        private int customTextId = -1;
        private int offsetY;
        private boolean dismissOnTouch;
        private OnShowListener showListener;
        private OnTutorialDismissListener dismissListener;
        /**
         * The guide from the latest build(); an earlier guide can no longer be closed through this
         * Builder's dismiss().
         */
        private TutorialGuides guide;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAnchorView(View view) {
            anchor = view;
            // Clears a rectangle left by an earlier setAnchor, so the view's own bounds are used
            // again.
            anchorRect = null;
            return this;
        }

        public Builder setAnchor(View view, RectF rect) {
            anchor = view;
            anchorRect = rect;
            return this;
        }

        /** The anchor is round, so the bubble points at the circle inside its bounds. */
        public Builder setRoundAnchor(boolean round) {
            roundAnchor = round;
            return this;
        }

        public Builder setOnShowListener(OnShowListener listener) {
            showListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnTutorialDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /**
         * Writes the same field as setText, so whichever is called last wins.
         */
        public Builder setDescription(String description) {
            return setText(description);
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setArrowVisible(boolean visible) {
            arrowVisible = visible;
            return this;
        }

        /** Uses the layout as the bubble; textId receives the text, or -1: the layout has its own. */
        public Builder setCustomLayout(int layoutId, int textId) {
            customLayout = layoutId;
            customTextId = textId;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        /** A touch outside the bubble dismisses it too. */
        public Builder setDismissOnTouch(boolean dismiss) {
            dismissOnTouch = dismiss;
            return this;
        }

        public TutorialGuides build() {
            // Each call makes a new popup; a guide built earlier is not dismissed here.
            guide = new TutorialGuides(this);
            return guide;
        }

        /** Dismisses the bubble built last, if it shows. */
        public void dismiss() {
            if (guide != null) {
                guide.dismiss();
            }
        }
    }
}
