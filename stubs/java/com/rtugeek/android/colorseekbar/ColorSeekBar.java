/*
 * Imitates the colour seek bar library's view: it blends the seed colours evenly into a palette
 * over positions 0..maxPosition, draws that palette as bands with a thumb, and reports the colour
 * at a touched position.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the colour seek bar library, which no registry here serves: written for this app
 * with the members it calls. The palette spreads the seed colours evenly over the positions
 * 0..maxPosition; dragging moves the thumb and reports the colour under it.
 */
public class ColorSeekBar extends View {
    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private final Paint mPaint = new Paint();
    private final List<Integer> mColors = new ArrayList<>();
    private int[] mSeeds = {Color.BLACK, Color.WHITE};
    private int mMaxPosition = 100;
    private int mPosition;
    private OnColorChangeListener mListener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildPalette();
    }

    public void setColorSeeds(int arrayRes) {
        TypedArray array = getResources().obtainTypedArray(arrayRes);
        mSeeds = new int[array.length()];
        for (int i = 0; i < mSeeds.length; i++) {
            mSeeds[i] = array.getColor(i, Color.BLACK);
        }
        array.recycle();
        buildPalette();
    }

    public void setMaxPosition(int maxPosition) {
        mMaxPosition = maxPosition;
        buildPalette();
    }

    private void buildPalette() {
        mColors.clear();
        for (int i = 0; i <= mMaxPosition; i++) {
            float place = (float) i * (mSeeds.length - 1) / mMaxPosition;
            int from = Math.min((int) place, mSeeds.length - 2);
            mColors.add(blend(mSeeds[from], mSeeds[from + 1], place - from));
        }
        postInvalidate();
    }

    private static int blend(int from, int to, float part) {
        return Color.argb(mix(Color.alpha(from), Color.alpha(to), part),
                mix(Color.red(from), Color.red(to), part),
                mix(Color.green(from), Color.green(to), part),
                mix(Color.blue(from), Color.blue(to), part));
    }

    private static int mix(int from, int to, float part) {
        return Math.round(from + (to - from) * part);
    }

    public List<Integer> getColors() {
        return mColors;
    }

    public int getColor() {
        return mColors.get(mPosition);
    }

    public void setColor(int color) {
        int index = mColors.indexOf(color);
        if (index >= 0) {
            mPosition = index;
            postInvalidate();
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        mPosition = getWidth() == 0 ? 0 : Math.round(x * mMaxPosition / getWidth());
        postInvalidate();
        if (mListener != null) {
            mListener.onColorChangeListener(mPosition, 0, getColor());
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getWidth() / mColors.size();
        for (int i = 0; i < mColors.size(); i++) {
            mPaint.setColor(mColors.get(i));
            canvas.drawRect(i * step, getHeight() / 4f, (i + 1) * step, getHeight() * 3 / 4f, mPaint);
        }
        float thumb = getWidth() == 0 ? 0 : (float) mPosition * getWidth() / mMaxPosition;
        mPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(thumb, getHeight() / 2f, getHeight() / 2f, mPaint);
    }
}
