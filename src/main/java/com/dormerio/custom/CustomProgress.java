/*
 * Draws a step bar of numbered circles joined by a bar, marking steps other than the current one
 * with a green check (SUCCESS), a red cross (any other nonzero status) or their number (NOTHING).
 * set() stores the statuses and step, scrolls an enclosing HorizontalScrollView to center the
 * step, redraws and notifies the callback; moveNext, movePrevious and taps all go through it.
 * onDraw fills viewWidth, radius and space, which set, onMeasure and onTouchEvent reuse, so they
 * hold last-draw values and are zero before the first draw. When the circles don't fit, onMeasure
 * widens the view.
 */
package com.dormerio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.dormerio.R;
import com.dormerio.util.Util;

public class CustomProgress extends View {

    public int total = 0;
    /**
     * Index of the highlighted step; set() accepts -1 to have it derived.
     */
    public int current = 0;
    /**
     * Stays false until set() runs; onDraw draws nothing before then.
     */
    boolean set;
    int radius = 0, space = 0;

    Context myContext;
    /**
     * Status codes held in statusArray; onDraw treats every nonzero value other than SUCCESS as a
     * failure.
     */
    public static int SUCCESS = 1;
    public static int FAILED = -1;
    public static int NOTHING = 0;
    OnProgressBarPositionChanged callback;

    /**
     * One status per step, kept as the array passed to set(); its length is the step count.
     */
    int statusArray[];
    int viewWidth;

    public CustomProgress(Context context) {
        super(context);
        myContext = context;
    }

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
    }

    public void setCallback(OnProgressBarPositionChanged callback) {
        this.callback = callback;
    }

    /**
     * Must run before moveNext, movePrevious or a tap, since they pass statusArray back in.
     */
    public void set(int[] statusArray, int current) {
        set = true;
        this.statusArray = statusArray;
        this.current = current;
        // total has to be assigned before calculateCurrent, which compares against it.
        this.total = statusArray.length;
        if (this.current == -1)
            this.current = calculateCurrent();
        // Any exception here, such as a missing grandparent before the view is attached, is
        // swallowed so the redraw and callback still run.
        try {
            // The gap divides by total - 1, so a one-step bar skips scrolling.
            if (this.total >= 2) {
                ViewParent p = getParent().getParent();
                if (p instanceof HorizontalScrollView) {
                    // Uses this.current, the step chosen above. Example: viewWidth 1000, radius 20,
                    // total 5, current 2 gives gap 960 * 0.5 = 480.
                    int gap = (int) ((viewWidth - radius * 2) * (this.current / (this.total - 1.0)));
                    // gap + radius equals onDraw's center radius + i * (space + 2 * radius);
                    // adding the general_padding offset and subtracting half the screen width puts
                    // that center mid-screen.
                    int margin = getResources().getDimensionPixelOffset(R.dimen.general_padding);
                    int halfScreenWidth = Util.getScreenWidth(getContext()) / 2;
                    ((HorizontalScrollView) p).scrollTo(gap + margin + radius - halfScreenWidth, 0);
                }
            }
        } catch (Exception e) {
        }

        invalidate();

        if (callback != null)
            callback.onChanged(this.total, this.current);
    }

    /**
     * Returns the index just after the leading run of SUCCESS entries, capped at the last index:
     * {1, 1, 0, -1} gives 2, {-1, 1} gives 0, three SUCCESS entries give 2, an empty array gives
     * -1.
     */
    private int calculateCurrent() {
        int nCurrent = -1;
        for (int i = 0; i < statusArray.length; i++) {
            if (statusArray[i] == SUCCESS)
                nCurrent = i;
            else break;
        }
        if (nCurrent < total - 1)
            nCurrent = nCurrent + 1;
        return nCurrent;
    }

    /**
     * Stays put on the last step; movePrevious likewise stops at the first.
     */
    public void moveNext() {
        if (current < total - 1) {
            current++;
            set(statusArray, current);
        }
    }

    public void movePrevious() {
        if (current > 0) {
            current--;
            set(statusArray, current);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Recorded before the set check so a later set() call has a width for scrolling.
        viewWidth = canvas.getWidth();

        if (!set)
            return;
        try {
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            radius = h / 2;
            // Example: width 1000, height 40, five steps gives radius 20 and space (1000 - 200) /
            // 4 = 200, so centers fall at 20, 260, 500, 740 and 980, the outer circles touching
            // the edges.
            space = (total < 2) ? 0 : (w - total * 2 * radius) / (total - 1);

            // Negative space means the circles overflow; requestLayout lets onMeasure widen the
            // view to 4 * radius per step, which makes space 2 * radius * total / (total - 1), and
            // invalidate redraws with it.
            if (space < 0) {
                requestLayout();
                invalidate();
            } else {


                // Text size equals the radius and the baseline sits at radius + textSize / 4,
                // roughly centering the digit; radius 20 puts the baseline at 25.
                int textSize = radius;
                Paint textPaint = new Paint();
                textPaint.setColor(getResources().getColor(R.color.progress_text_color));
                textPaint.setTextSize(textSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(Util.getPrimaryTypeFace(myContext));
                textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

                Paint squarepaint = new Paint();
                squarepaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                squarepaint.setColor(getResources().getColor(R.color.gray_dark));
                // First pass paints full-size dark discs; the lighter inner discs drawn later
                // leave them as rings.
                for (int i = 0; i < total; i++) {
                    int pos = radius + i * (space + radius * 2);
                    if (total == 1)
                        pos = viewWidth / 2;
                    canvas.drawCircle(pos, radius, radius, squarepaint);
                }
                // The bar is a sixth of the height thick and spans the first to the last center,
                // drawn over the dark discs but under the inner discs, so it shows only between
                // circles.
                int width = h / 6;

                if (total > 1) {
                    Rect el = new Rect(radius, h / 2 - width / 2, w - radius, h / 2 + width / 2);
                    canvas.drawRect(el, squarepaint);
                }

                Paint whitepaint = new Paint();
                whitepaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                whitepaint.setColor(getResources().getColor(R.color.gray));


                for (int i = 0; i < total; i++) {
                    int pos = radius + i * (space + radius * 2);
                    if (total == 1)
                        pos = viewWidth / 2;
                    int status = statusArray[i];
                    // The current step always shows its number, whatever its status.
                    if (i == current) {
                        canvas.drawCircle(pos, radius, radius * 5 / 6, whitepaint);
                        canvas.drawText((i + 1) + "", pos, radius + textSize / 4, textPaint);
                    } else if (status != NOTHING) {
                        canvas.drawCircle(pos, radius, radius * 5 / 6, whitepaint);
                        Path p = new Path();
                        Paint paint = new Paint();
                        paint.setColor(getResources().getColor(android.R.color.white));
                        paint.setStrokeWidth(radius / 6);
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                        if (status == SUCCESS) {
                            // check mark on a green circle
                            squarepaint.setColor(getResources().getColor(R.color.green));
                            canvas.drawCircle(pos, radius, radius * 4 / 6, squarepaint);
                            // Stroke style makes the three-point path draw as lines rather than a
                            // filled triangle.
                            paint.setStyle(Paint.Style.STROKE);
                            // With radius 30 and center x c the check runs (c - 10, 30), (c, 40),
                            // (c + 12, 22), canvas y growing downward.
                            int rad = (int) (radius / 3. * 1);
                            int rad2 = (int) (radius / 3. * 1);
                            int rad3 = (int) (radius / 2. * 1);
                            double angle1 = 0.50 * Math.PI;
                            int x1 = (int) (rad * Math.cos(angle1)) + radius + i * (space + radius * 2);
                            int y1 = (int) (rad * Math.sin(angle1)) + radius;

                            double angle2 = Math.PI;
                            int x2 = (int) (rad2 * Math.cos(angle2)) + radius + i * (space + radius * 2);
                            int y2 = (int) (rad2 * Math.sin(angle2)) + radius;

                            double angle3 = Math.toRadians(-35);
                            int x3 = (int) (rad3 * Math.cos(angle3)) + radius + i * (space + radius * 2);
                            int y3 = (int) (rad3 * Math.sin(angle3)) + radius;
                            p = new Path();
                            p.moveTo(x2, y2);
                            p.lineTo(x1, y1);
                            p.lineTo(x3, y3);
                            canvas.drawPath(p, paint);

                        } else {
                            // cross on a red circle
                            squarepaint.setColor(getResources().getColor(R.color.red));
                            canvas.drawCircle(pos, radius, radius * 4 / 6, squarepaint);
                            // With radius 30 each cross end sits 10 pixels from center on both
                            // axes, e.g. (c + 10, 20) to (c - 10, 40).
                            int rad2 = (int) (radius / 2. * 1);
                            double angle1 = -0.25 * Math.PI;
                            double angle2 = 0.75 * Math.PI;
                            int x1 = (int) (rad2 * Math.cos(angle1)) + radius + i * (space + radius * 2);
                            int y1 = (int) (rad2 * Math.sin(angle1)) + radius;

                            int x3 = (int) (rad2 * Math.cos(angle2)) + radius + i * (space + radius * 2);
                            int y3 = (int) (rad2 * Math.sin(angle2)) + radius;

                            canvas.drawLine(x1, y1, x3, y3, paint);

                            angle1 = 0.25 * Math.PI;
                            angle2 = 1.25 * Math.PI;
                            int x2 = (int) (rad2 * Math.cos(angle1)) + radius + i * (space + radius * 2);
                            int y2 = (int) (rad2 * Math.sin(angle1)) + radius;

                            int x4 = (int) (rad2 * Math.cos(angle2)) + radius + i * (space + radius * 2);
                            int y4 = (int) (rad2 * Math.sin(angle2)) + radius;
                            p.moveTo(x1, y1);
                            p.lineTo(x3, y3);
                            p.close();

                            p.moveTo(x2, y2);
                            p.lineTo(x4, y4);
                            p.close();
                            canvas.drawLine(x2, y2, x4, y4, paint);
                        }

                    } else
                        canvas.drawText((i + 1) + "", pos, radius + textSize / 4, textPaint);

                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Height is taken from the spec; width is screen width minus general_padding on both sides, or
     * 4 * radius per step when the last draw found negative space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (space < 0) {
            int width = total * radius * 4;
            setMeasuredDimension(width, height);
        } else {
            int width = Util.getScreenWidth(getContext()) - getResources().getDimensionPixelOffset(R.dimen.general_padding) * 2;
            setMeasuredDimension(width, height);
        }

    }

    /**
     * Only finger-up picks a step, the one whose center lies within radius horizontally of the
     * touch; y is ignored. Returning true for every event keeps the rest of the gesture, including
     * the up, coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            for (int i = 0; i < total; i++) {
                if (Math.abs(x - (radius + i * (space + radius * 2))) < radius) {
                    current = i;
                    set(statusArray, i);
                    return true;
                }
            }
            Log.d("touch custom progress", x + "," + y);
        }
        return true;
    }

    public interface OnProgressBarPositionChanged {
        public void onChanged(int total, int current);
    }
}
