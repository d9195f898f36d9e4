/*
 * Draws a picker wheel from a list of strings and turns vertical drags into a scroll position in
 * pixels. During a drag, each row that reaches the centre line is reported through onScrolled.
 * Lifting or cancelling rounds the position to the nearest row through setDefault and reports it
 * with onSelect. setData keeps the current index, clamped to the new list, and setDefault changes
 * the selection without a callback.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A vertical picker wheel. Dragging scrolls the texts; lifting the finger snaps to the row in the
 * middle, which becomes the selection.
 */
public class WheelView extends View {

    public interface OnSelectListener {
        void onSelect(int index, String data);

        void onScrolled(int index, String data);
    }

    /**
     * Rows the default height holds; onDraw also draws one extra row past each edge so partly
     * scrolled rows appear.
     */
    private static final int VISIBLE_ROWS = 5;

    private final ArrayList<String> data = new ArrayList<>();
    private int selected = 0;
    /** Scroll position in pixels: the selected row times the row height, plus the drag. */
    private float position = 0;
    private float lastY;
    private final float rowHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private OnSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 40 dp per row; at density 3 a row is 120 px and the default height is 600 px.
        rowHeight = 40 * density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
        linePaint.setColor(Color.GRAY);
    }

    public void setData(ArrayList<String> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        // Re-applies the old index so that it is clamped to the new size.
        setDefault(selected);
    }

    /** Selects the row without telling the listener; an index past the end picks the last row. */
    public void setDefault(int index) {
        // An empty list gives min(index, -1) = -1 and then max(0, -1) = 0, so selected is 0 even
        // with no rows.
        selected = Math.max(0, Math.min(index, data.size() - 1));
        position = selected * rowHeight;
        invalidate();
    }

    public int getSelected() {
        return selected;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private int rowAt(float pos) {
        // Nearest row to a scroll position, clamped to the list: with 120 px rows, 170 px rounds
        // to row 1 and 190 px to row 2.
        return Math.max(0, Math.min(Math.round(pos / rowHeight), data.size() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps to an exact or smaller parent height; otherwise the wheel is five rows
        // tall.
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no rows the wheel ignores touches, which also keeps the data.get calls below from
        // running on an empty list.
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                int before = rowAt(position);
                // Moving the finger up raises the position, which stays between row 0 and the last
                // row. Example: position 120 with the finger going from 300 to 250 gives 170.
                position = Math.max(0, Math.min(position + lastY - event.getY(), (data.size() - 1) * rowHeight));
                lastY = event.getY();
                int now = rowAt(position);
                if (now != before && listener != null) {
                    listener.onScrolled(now, data.get(now));
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearest row and redraws; onSelect fires even when the row did not
                // change.
                setDefault(rowAt(position));
                if (listener != null) {
                    listener.onSelect(selected, data.get(selected));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        int center = rowAt(position);
        // Draws two rows plus one more on each side of the centre row: for centre row 4 that is
        // rows 1 to 7.
        for (int i = center - VISIBLE_ROWS / 2 - 1; i <= center + VISIBLE_ROWS / 2 + 1; i++) {
            if (i < 0 || i >= data.size()) {
                continue;
            }
            // Row i sits i row heights below the top of the list, shifted up by the scroll, so the
            // row at position lands on the centre line.
            float y = centerY + i * rowHeight - position;
            // Distance from the centre in units of 2.5 rows, capped at 1, so alpha falls from 255
            // at the centre to 76 at 2.5 rows away or more.
            float distance = Math.min(Math.abs(y - centerY) / (rowHeight * 2.5f), 1f);
            textPaint.setColor(i == center ? 0xFF212121 : 0xFF9E9E9E);
            textPaint.setAlpha((int) (255 * (1f - distance * 0.7f)));
            // Subtracting the mean of ascent and descent centres the glyphs vertically on y.
            canvas.drawText(data.get(i), x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
        // The two lines frame the centre row.
        canvas.drawLine(0, centerY - rowHeight / 2f, getWidth(), centerY - rowHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + rowHeight / 2f, getWidth(), centerY + rowHeight / 2f, linePaint);
    }
}
