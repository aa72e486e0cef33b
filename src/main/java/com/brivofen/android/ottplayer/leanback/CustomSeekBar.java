/*
 * Seek bar that, once setCurrentTime has given it a non-empty label, draws a rounded box holding
 * that text positioned from the thumb, plus a line from the thumb's right edge to the box's
 * bottom. All sizes come from dimension resources read once in init, where the three Paint objects
 * are also built, and onDraw recomputes positions from the thumb's bounds on every draw.
 * setCurrentTime only stores the string, so a new label appears when the view next redraws.
 */
package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivofen.android.ottplayer.R;

public class CustomSeekBar extends AppCompatSeekBar {

    private Paint paint;
    private int timeTextSize;
    /**
     * Text baseline y, and also the reference point for the box's top and bottom offsets.
     */
    private int timeTextPosition;

    private int backgroundLeftOffset;
    private int backgroundTopOffset;
    private int backgroundRightOffset;
    private int backgroundBottomOffset;
    private Paint rectPaint;
    private int roundDegree;
    private Rect rectangle;
    private Paint linePaint;
    /**
     * Distance by which the label's left edge sits to the left of the thumb's left edge.
     */
    private int xOffsetToMid;

    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        timeTextPosition = getResources().getDimensionPixelSize(R.dimen.seek_time_position);
        timeTextSize = getResources().getDimensionPixelSize(R.dimen.seek_time_text_size);
        backgroundLeftOffset =
                getResources().getDimensionPixelSize(R.dimen.seek_time_background_left_offset);
        backgroundTopOffset =
                getResources().getDimensionPixelSize(R.dimen.seek_time_background_top_offset);
        backgroundRightOffset =
                getResources().getDimensionPixelSize(R.dimen.seek_time_background_right_offset);
        backgroundBottomOffset =
                getResources().getDimensionPixelSize(R.dimen.seek_time_background_bottom_offset);

        roundDegree = getResources().getDimensionPixelSize(R.dimen.seek_time_background_round_degree);

        xOffsetToMid = getResources().getDimensionPixelSize(R.dimen.seekt_time_x_offset_from_start_to_middle);

        // Runs after the dimensions are read because the text paint takes its size from
        // timeTextSize.
        createTextPaint();
        createLinePaint();
        rectangle = new Rect();
        createRectanglePaint();

    }

    private void createRectanglePaint() {
        rectPaint = new Paint();
        rectPaint.setColor(getResources().getColor(R.color.seekbar_line_color));
        rectPaint.setLinearText(true);
        rectPaint.setSubpixelText(true);
        rectPaint.setAntiAlias(true);
        rectPaint.setDither(true);
    }

    private void createTextPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setTextSize(timeTextSize);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private void createLinePaint() {
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.seekbar_line_color));
        linePaint.setLinearText(true);
        linePaint.setSubpixelText(true);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke width is a raw 3 pixels, not a dimension resource.
        linePaint.setStrokeWidth(3);

    }


    /**
     * An empty string means no label, box or line is drawn; it must not be null, because onDraw
     * reads its length before the empty check.
     */
    private String currentTime = "";


    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the bar and thumb first so the label is painted on top of them.
        super.onDraw(canvas);

        // call the method to get current location
        Drawable drawable = getThumb();
        if (drawable == null) {
            return;
        }
        Rect r = drawable.getBounds();
        // Left edge of the thumb by its intrinsic width: bounds 85..115 and width 30 give a centre
        // of 100 and x of 85; with xOffsetToMid 40 the label starts at 45.
        float x = r.exactCenterX() - (drawable.getIntrinsicWidth() / 2);
        float xTimeMargin = x - xOffsetToMid;
        // The intrinsic height is used as an absolute y from the view's top, not offset by the
        // thumb's bounds.
        int yStart = drawable.getIntrinsicHeight();

        rectPaint.getTextBounds(currentTime, 0, currentTime.length(), rectangle);
        if (!TextUtils.isEmpty(currentTime)) {
            // The box reaches backgroundLeftOffset left and backgroundRightOffset right of the
            // label start, and spans from backgroundTopOffset above the baseline to
            // backgroundBottomOffset below it.
            canvas.drawRoundRect(
                    xTimeMargin - backgroundLeftOffset,
                    timeTextPosition - backgroundTopOffset,
                    xTimeMargin + backgroundRightOffset,
                    timeTextPosition + backgroundBottomOffset,
                    roundDegree,
                    roundDegree,
                    rectPaint);

            canvas.drawText(currentTime, xTimeMargin, timeTextPosition, paint);

            // Vertical line at x plus the thumb width, running from yStart to the box's bottom
            // edge.
            canvas.drawLine(x + drawable.getIntrinsicWidth(), yStart, x + drawable.getIntrinsicWidth(),
                    timeTextPosition + backgroundBottomOffset, linePaint);
        }
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }
}
