/*
 * A clickable view drawn entirely in onDraw: a blue filled circle, as large as the view allows,
 * and a centred white label made of "+ " and the album_add string.
 */
package com.talvalia.privatealbum.widget.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.onebw.twoaccount.whatsmessage.R;

/**
 * A round "add" button: a filled circle with "+" and the "Add" string in it.
 */
public class AddFloatingActionButton extends View {
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AddFloatingActionButton(Context context) {
        this(context, null);
    }

    public AddFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(0xFF1E88E5);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 16 scaled pixels, so the label follows the user's font-size setting.
        mTextPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side, so a 100 by 60 view gets a circle of radius 30
        // centred at (50, 30).
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mCirclePaint);
        // ascent is negative and descent positive, so moving the baseline by half their sum
        // centres the glyph box on cy. With an ascent of -30 and a descent of 8, the baseline sits
        // 11 px below cy.
        canvas.drawText("+ " + getContext().getString(R.string.album_add), cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
