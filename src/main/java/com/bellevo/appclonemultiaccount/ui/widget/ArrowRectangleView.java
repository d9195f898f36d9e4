/*
 * Draws a white rounded card with a small triangle on its top edge and places its children as rows
 * under that triangle. Sizes, colours and an optional blurred shadow come from styled attributes
 * read once in the constructor. onMeasure and onLayout both leave room for the arrow height, the
 * corner radius and the shadow radius. dispatchDraw paints the card and the arrow before the
 * children are drawn. The measure pass casts each child's params to MarginLayoutParams.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bellevo.appclonemultiaccount.R;

/**
 * Rectangle view with an arrow at the top.
 */
public class ArrowRectangleView extends ViewGroup {

    /**
     * Defaults are in pixels and stay in place when the matching attribute is absent.
     */
    private int arrowWidth = 40;
    private int arrowHeight = 20;
    private int cornerRadius = 18;
    private int backgroundColor = 0xffffffff;
    /**
     * The arrow spans from the measured width minus arrowOffset to that point plus arrowWidth. For
     * example, width 300, offset 60 and arrowWidth 40 place it between x 240 and 280, with its tip
     * at 260.
     */
    private int arrowOffset = 0;
    private int shadowColor = 0xff000000;
    /**
     * A value of 0 turns the blurred shadow off; a positive value is also added once to the
     * measured width and height.
     */
    private int shadowRadius = 0;

    public ArrowRectangleView(Context context) {
        this(context, null);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ArrowRectangleView, defStyleAttr, 0);
        // The index loop visits only attributes that are actually set, so any unset one keeps its
        // field default.
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.ArrowRectangleView_arrowWidth:
                    arrowWidth = ta.getDimensionPixelSize(attr, arrowWidth);
                    break;
                case R.styleable.ArrowRectangleView_arrowHeight:
                    arrowHeight = ta.getDimensionPixelSize(attr, arrowHeight);
                    break;
                case R.styleable.ArrowRectangleView_arrowOffset:
                    arrowOffset = ta.getDimensionPixelSize(attr, arrowOffset);
                    break;
                case R.styleable.ArrowRectangleView_cornerRadius:
                    cornerRadius = ta.getDimensionPixelSize(attr, cornerRadius);
                    break;
                case R.styleable.ArrowRectangleView_bgColor:
                    backgroundColor = ta.getColor(attr, backgroundColor);
                    break;
                case R.styleable.ArrowRectangleView_shadowColor:
                    shadowColor = ta.getColor(attr, shadowColor);
                    break;
                case R.styleable.ArrowRectangleView_shadowRadius:
                    shadowRadius = ta.getDimensionPixelSize(attr, shadowRadius);
                    break;
            }
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Height starts with the arrow plus one corner radius. For example, arrowHeight 20,
        // cornerRadius 18 and two 50px children without margins give 138 before padding and
        // shadow.
        int maxW = 0, totalH = arrowHeight + cornerRadius;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View childView = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
            // GONE children are neither measured nor counted, but their params are still cast
            // first.
            if (childView.getVisibility() != GONE) {
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                maxW = Math.max(maxW, childView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                totalH += childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }
        // The incoming specs' limits are not applied to the result; padding and shadowRadius are
        // simply added on.
        setMeasuredDimension(maxW + getPaddingLeft() + getPaddingRight() + shadowRadius, totalH
                + getPaddingTop() + getPaddingBottom() + shadowRadius);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        // The first child starts below the arrow plus half the corner radius. Each row is offset
        // by the child's own height times its index, which forms a stack only when all children
        // are equally tall. Children are placed in this view's own coordinates; l, t, r and b are
        // in the parent's.
        int firstTop = arrowHeight + cornerRadius / 2;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // Each child's right edge is the view width minus half the corner radius and minus the
            // shadow. For example, width 300, radius 18 and shadow 4 give 287; margins and padding
            // are not used here.
            child.layout(0, firstTop + child.getMeasuredHeight() * i, r - l - cornerRadius / 2 - shadowRadius, firstTop
                    + child.getMeasuredHeight() * i + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The view switches itself to a software layer so that the BlurMaskFilter shadow renders.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // DST_OVER paints only where the canvas is still transparent, so anything drawn earlier,
        // such as a view background, stays on top.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setColor(backgroundColor);
        // The card starts below the arrow and stops shadowRadius short of the right and bottom
        // edges, which leaves a strip for the blur.
        canvas.drawRoundRect(new RectF(0, arrowHeight, getMeasuredWidth() - shadowRadius, getMeasuredHeight() - shadowRadius), cornerRadius, cornerRadius, paint);
        Path path = new Path();
        int ox = getMeasuredWidth() - arrowOffset;
        // The triangle's base lies on the card's top edge at y arrowHeight, and its apex touches y
        // 0.
        path.moveTo(ox, arrowHeight);
        path.lineTo(ox + arrowWidth, arrowHeight);
        path.lineTo(ox + arrowWidth / 2, 0);
        path.close();
        canvas.drawPath(path, paint);
        if (shadowRadius > 0) {
            // OUTER blurs only outside the shape, so the shadow shows as a halo around the card;
            // the shadow rect is also inset on the left and top.
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));
            paint.setColor(shadowColor);
            canvas.drawRoundRect(new RectF(shadowRadius, arrowHeight + shadowRadius, getMeasuredWidth() - shadowRadius, getMeasuredHeight() - shadowRadius), cornerRadius, cornerRadius, paint);
        }
        // The children are drawn last, on top of the card and arrow.
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Supplies MarginLayoutParams to children inflated from XML, so the cast in onMeasure
        // succeeds for them.
        return new MarginLayoutParams(getContext(), attrs);
    }
}
