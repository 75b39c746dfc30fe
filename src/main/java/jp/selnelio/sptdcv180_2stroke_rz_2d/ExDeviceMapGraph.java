/*
 * Plots the map as a polyline over a grid of y axis lines. CreateGraph fixes the axes and resets
 * the data. SetData, SetPoint and SetMarker change the state and call invalidate, so onDraw
 * repaints. Points sit at equal x steps whatever their rpm, and each point's height is linear
 * between the first and last y axis value.
 */
package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line graph of the YPVS map: one point per x axis value (rpm), on the y axis range, with one point
 * highlighted and a marker at the live rpm.
 */
public class ExDeviceMapGraph extends View {

    /**
     * mXCount may not exceed the length of mXAxis or mData, and mYCount may not exceed the length
     * of mYAxis.
     */
    private int mXCount, mYCount;
    private int[] mXAxis = new int[0], mYAxis = new int[0];
    short[] mData = new short[0];
    int mPoint = -1;
    // Marker position in x axis steps, between the points; -1: none.
    float mMarker = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ExDeviceMapGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The data becomes xcount zeros, so earlier values are lost until SetData is called again.
     */
    public void CreateGraph(int xcount, int ycount, int[] xaxis, int[] yaxis) {
        mXCount = xcount;
        mYCount = ycount;
        mXAxis = xaxis;
        mYAxis = yaxis;
        mData = new short[xcount];
        invalidate();
    }

    public void SetData(short[] data) {
        // Only the first mXCount values are copied, and a shorter array throws.
        System.arraycopy(data, 0, mData, 0, mXCount);
        invalidate();
    }

    public void SetData(int index, short value) {
        mData[index] = value;
        invalidate();
    }

    /** Highlights the point at index; -1 highlights none. */
    public void SetPoint(int index) {
        mPoint = index;
        invalidate();
    }

    public void SetMarker(int rpm) {
        float pos = 0;
        // For rpm 5200 on the default axis, i = 1..8 pass (5200 >= 5000), then at i = 9: pos = 8 +
        // 200/500 = 8.4. At or above the last value, pos ends at mXCount - 1.
        for (int i = 1; i < mXCount; i++) {
            if (rpm >= mXAxis[i]) {
                pos = i;
            } else {
                // Below the first axis value the fraction is negative, and clamping it gives 0.
                pos = i - 1 + Math.max(0f, (float) (rpm - mXAxis[i - 1]) / (mXAxis[i] - mXAxis[i - 1]));
                break;
            }
        }
        mMarker = pos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At least two points are needed, because dx divides by mXCount - 1.
        if (mXCount < 2) return;
        // Layout is in units of one twentieth of the height: three on the left for y labels and
        // two at the bottom for x labels.
        float text = getHeight() / 20f;
        float left = text * 3, right = getWidth() - text, top = text, bottom = getHeight() - text * 2;
        float dx = (right - left) / (mXCount - 1);
        float ymin = mYAxis[0], yrange = mYAxis[mYCount - 1] - ymin;
        mPaint.setTextSize(text);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(0xFF9E9E9E);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < mYCount; i++) {
            float y = bottom - (mYAxis[i] - ymin) / yrange * (bottom - top);
            canvas.drawLine(left, y, right, y, mPaint);
            canvas.drawText(String.valueOf(mYAxis[i]), left - text / 2, y + text / 3, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Only every second x value gets a label.
        for (int i = 0; i < mXCount; i += 2) {
            canvas.drawText(String.valueOf(mXAxis[i]), left + i * dx, bottom + text * 1.5f, mPaint);
        }
        // The marker is drawn before the data, so the line and points cover it.
        if (mMarker >= 0) {
            mPaint.setColor(0xFFFF9800);
            mPaint.setStrokeWidth(text / 4);
            canvas.drawLine(left + mMarker * dx, top, left + mMarker * dx, bottom, mPaint);
        }
        mPaint.setStrokeWidth(text / 6);
        for (int i = 0; i < mXCount; i++) {
            float x = left + i * dx, y = bottom - (mData[i] - ymin) / yrange * (bottom - top);
            // The colour is reset each pass, because a highlighted point switches it.
            mPaint.setColor(0xFF1565C0);
            if (i > 0) {
                canvas.drawLine(x - dx, bottom - (mData[i - 1] - ymin) / yrange * (bottom - top), x, y, mPaint);
            }
            if (i == mPoint) mPaint.setColor(0xFFE53935);
            canvas.drawCircle(x, y, i == mPoint ? text / 2 : text / 4, mPaint);
        }
    }
}
