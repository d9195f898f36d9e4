/*
 * Pattern-entry view on a 3x3 grid. Touch points go through handleMove, which finds the dot under
 * each point with hitCell and adds each new dot with addCell, which also adds a skipped middle
 * dot. pattern holds the order and drawn marks which dots are in it; clearPattern resets both
 * together. On lift the listener gets a copy of the pattern, and onDraw paints path and dots from
 * this state, red in Wrong mode and hidden in stealth mode unless marked wrong.
 */
package com.bellevo.appclonemultiaccount.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. The user draws a pattern by dragging through the dots; the listener hears
 * the start, each added cell and the finished pattern.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid, shared per position.
     */
    public static class Cell {
        /**
         * All nine cells are made once, so Cell.of always returns the same object for a position;
         * a row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    private OnPatternListener listener;
    private final ArrayList<Cell> pattern = new ArrayList<>();
    /**
     * Mirrors pattern by position so a dot joins at most once per drawing; every change to pattern
     * must update it too.
     */
    private final boolean[][] drawn = new boolean[3][3];
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inArrowMode;
    private boolean inCircleMode;
    private boolean inStealthMode;
    /**
     * True from the first dot added until the finger lifts or the pattern is cleared; it gates
     * onPatternStart, onPatternDetected and the line to the finger in onDraw.
     */
    private boolean drawing;
    /**
     * Last touch point, used as the loose end of the path while drawing.
     */
    private float touchX;
    private float touchY;
    private Bitmap bitmapDefault;
    private Bitmap bitmapTouched;
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pathColor = Color.GREEN;
    private static final int WRONG_COLOR = Color.RED;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInArrowMode(boolean inArrowMode) {
        this.inArrowMode = inArrowMode;
        invalidate();
    }

    public void setInCircleMode(boolean inCircleMode) {
        this.inCircleMode = inCircleMode;
        invalidate();
    }

    /** Draws the pattern without its path or touched dots. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setBitmapBtnDefault(int resId) {
        bitmapDefault = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setBitmapBtnTouched(int resId) {
        bitmapTouched = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    /** Colour of the path while the pattern is not marked wrong. */
    public void setGreenPathPaintColor(int color) {
        pathColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                drawn[r][c] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
    }

    private float cellWidth() {
        // Example: width 300 with 30 padding on each side gives cells 80 wide; a view not yet laid
        // out gives zero or less, which hitCell treats as no hit.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // With the numbers above, column 1's centre is 30 + 80 × 1.5 = 150.
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The dot under the point, within 40% of a cell from its centre, or null. */
    private Cell hitCell(float x, float y) {
        float w = cellWidth();
        float h = cellHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        // The cast truncates toward zero, so a point up to one cell left of the padding still
        // gives column 0; the radius test below then rejects it.
        int column = (int) ((x - getPaddingLeft()) / w);
        int row = (int) ((y - getPaddingTop()) / h);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        // Example: 80-by-100 cells give r = 32, so a touch 30 px from a centre hits and one 33 px
        // away misses.
        float r = Math.min(w, h) * 0.4f;
        return dx * dx + dy * dy <= r * r ? Cell.of(row, column) : null;
    }

    private void addCell(Cell cell) {
        if (!pattern.isEmpty()) {
            // A dot passed over between two dots in line joins the pattern too.
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.getRow() - last.getRow();
            int dc = cell.getColumn() - last.getColumn();
            // The test passes only when the jump skips exactly one dot in a straight line: from
            // (0,0) to (2,2) dr = dc = 2 and the middle is (1,1), from (0,0) to (0,2) it is (0,1),
            // while a jump like (1,2) adds nothing.
            if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
                Cell middle = Cell.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                // A middle dot already in the pattern is passed over, not added twice.
                if (!drawn[middle.getRow()][middle.getColumn()]) {
                    drawn[middle.getRow()][middle.getColumn()] = true;
                    pattern.add(middle);
                }
            }
        }
        drawn[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            // The listener gets the live list, not a copy, so its contents change as more dots
            // join.
            listener.onPatternCellAdded(pattern);
        }
    }

    private void handleMove(float x, float y) {
        Cell cell = hitCell(x, y);
        // Points between dots, or over dots already drawn, only move the path's loose end.
        if (cell != null && !drawn[cell.getRow()][cell.getColumn()]) {
            if (!drawing) {
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
            }
            addCell(cell);
        }
        touchX = x;
        touchY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch on a finished drawing clears it first and tells the listener, so
                // each stroke starts from an empty pattern.
                if (!pattern.isEmpty()) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched move points are replayed in order, so a fast stroke still picks up dots
                // that only the historical points crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                handleMove(event.getX(), event.getY());
                // A tap that touched no dot leaves drawing false, so nothing is reported.
                if (drawing) {
                    drawing = false;
                    if (listener != null) {
                        // A copy, so the listener keeps the drawing after clearPattern empties
                        // this list.
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                break;
        }
        invalidate();
        // Returning true for every action keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dot radius is 30% of the smaller cell side, and the path stroke is a third of that.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;
        int color = displayMode == DisplayMode.Wrong ? WRONG_COLOR : pathColor;
        // Stealth mode hides the path and touched dots while drawing, but a drawing marked Wrong
        // is always shown.
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        if (showPath && !pattern.isEmpty()) {
            pathPaint.setColor(color);
            pathPaint.setStrokeWidth(radius / 3f);
            Path path = new Path();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                } else {
                    path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
                }
            }
            // While the finger is down the path runs on to the finger, not just to the last dot.
            if (drawing) {
                path.lineTo(touchX, touchY);
            }
            canvas.drawPath(path, pathPaint);
        }
        RectF dst = new RectF();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean touched = showPath && drawn[r][c];
                float cx = centerX(c);
                float cy = centerY(r);
                Bitmap bitmap = touched ? bitmapTouched : bitmapDefault;
                // With no bitmap for the state, or in circle mode, dots are drawn instead:
                // untouched ones as grey rings, touched ones as filled dots of half the radius in
                // the path colour.
                if (inCircleMode || bitmap == null) {
                    dotPaint.setStyle(touched ? Paint.Style.FILL : Paint.Style.STROKE);
                    dotPaint.setStrokeWidth(radius / 8f);
                    dotPaint.setColor(touched ? color : Color.GRAY);
                    canvas.drawCircle(cx, cy, touched ? radius / 2f : radius, dotPaint);
                } else {
                    dst.set(cx - radius, cy - radius, cx + radius, cy + radius);
                    canvas.drawBitmap(bitmap, null, dst, null);
                }
            }
        }
    }
}
