package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A table with a title row (x titles) and a title column (y titles) that fills its view. Touching a
 * cell moves the cursor there; touching a row's title selects that row (x = -1), a column's title
 * that column (y = -1).
 */
public class SpreadSheet extends View {

    public interface OnCursorSelectListener {
        void OnCursorSelect(View v, int x, int y);
    }

    private int mColumns, mRows, mCellChars = 1;
    private String[] mXTitle = new String[0], mYTitle = new String[0];
    String[][] mData = new String[0][0];
    // -2: nothing selected yet.
    int mCursorX = -2, mCursorY = -2;
    int mMarkerX = -1, mMarkerY = -1;
    private OnCursorSelectListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpreadSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** cellChars is how many characters a cell shows; the text is sized to fit them. */
    public void CreatWorkSheet(int columns, int rows, int cellChars, String[] xtitle, String[] ytitle) {
        mColumns = columns;
        mRows = rows;
        mCellChars = cellChars;
        mXTitle = xtitle;
        mYTitle = ytitle;
        mData = new String[columns][rows];
        invalidate();
    }

    public void setOnOnCursorSelectListener(OnCursorSelectListener listener) {
        mListener = listener;
    }

    public void SetData(String[][] data) {
        for (int x = 0; x < mColumns; x++) System.arraycopy(data[x], 0, mData[x], 0, mRows);
        invalidate();
    }

    /** Writes value into every selected cell. */
    public void SetData(String value) {
        for (int x = 0; x < mColumns; x++) {
            for (int y = 0; y < mRows; y++) {
                if (isSelected(x, y)) mData[x][y] = value;
            }
        }
        invalidate();
    }

    /** The cursor cell's text; for a whole row or column, its first cell's. */
    public String GetData() {
        return mData[Math.max(mCursorX, 0)][Math.max(mCursorY, 0)];
    }

    /** Marks, in row, the column whose title is nearest value. */
    public void SetMarker(int value, int row) {
        int best = 0;
        for (int x = 1; x < mColumns; x++) {
            if (Math.abs(Integer.parseInt(mXTitle[x].trim()) - value)
                    < Math.abs(Integer.parseInt(mXTitle[best].trim()) - value)) best = x;
        }
        mMarkerX = best;
        mMarkerY = row;
        invalidate();
    }

    private boolean isSelected(int x, int y) {
        return mCursorX > -2 && (mCursorX < 0 || mCursorX == x) && (mCursorY < 0 || mCursorY == y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
        int x = (int) (event.getX() * (mColumns + 1) / getWidth()) - 1;
        int y = (int) (event.getY() * (mRows + 1) / getHeight()) - 1;
        if (x >= mColumns || y >= mRows) return true;
        mCursorX = x;
        mCursorY = y;
        invalidate();
        if (mListener != null) mListener.OnCursorSelect(this, x, y);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = (float) getWidth() / (mColumns + 1);
        float h = (float) getHeight() / (mRows + 1);
        mPaint.setTextSize(Math.min(h * 0.6f, w / (mCellChars * 0.6f)));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int x = -1; x < mColumns; x++) {
            for (int y = -1; y < mRows; y++) {
                float l = (x + 1) * w, t = (y + 1) * h;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(x < 0 || y < 0 ? 0xFFB0BEC5 : isSelected(x, y) ? 0xFF90CAF9
                        : x == mMarkerX && y == mMarkerY ? 0xFFFFCC80 : 0xFFFFFFFF);
                canvas.drawRect(l, t, l + w, t + h, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xFF607D8B);
                canvas.drawRect(l, t, l + w, t + h, mPaint);
                String text = x < 0 ? (y < 0 ? "" : mYTitle[y]) : y < 0 ? mXTitle[x] : mData[x][y];
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xFF000000);
                canvas.drawText(text == null ? "" : text, l + w / 2, t + h * 0.7f, mPaint);
            }
        }
    }
}
