/*
 * A FrameLayout stacking two children: a Clock that paints vertical fill bars and an
 * AutoResizeTextView label centred above it. Clock is an inner class, so its onDraw reads the
 * outer progress values, paints and rectangles while sizing each rectangle from its own width and
 * height. Each frame paints white, then a primary bar and a secondary bar rising from the bottom,
 * and finally the alarm color over everything once progress2 is exactly 1.0.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import pl.draterel.store_logger.R;

import unnamed.AppUtils;

public class ClockView extends FrameLayout {
    public Clock clock;
    public AutoResizeTextView label;
    public final Paint whitePaint = new Paint();
    public final Paint primaryPaint = new Paint();
    public final Paint secondaryPaint = new Paint();
    public final Paint alarmPaint = new Paint();
    public final TextPaint textPaint = new TextPaint();
    /**
     * getWidth and getHeight are 0 while fields initialize, so these rects start empty. onDraw
     * resets them on every frame instead of allocating new ones.
     */
    public final RectF fullRect = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    public final RectF progressRect1 = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    public final RectF progressRect2 = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    public final RectF alarmRect = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    /**
     * Fractions of the height, 0 for an empty bar and 1 for a full one; with height 200, 0.25
     * gives a bar from y 150 to 200.
     */
    public float progress1 = 0.0f;
    public float progress2 = 0.0f;
    public long lastTickMillis = 0;
    public long elapsedMillis = 0;
    public boolean alarmActive = false;
    public int mode = 0;

    public ClockView(Context context) {
        super(context);
        initViews();
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Paints are configured before the children are added, and the label, added second, draws
     * above the clock.
     */
    public final void initViews()
    {
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(1.0f);
        primaryPaint.setColor(getResources().getColor(R.color.time_color1));
        secondaryPaint.setColor(getResources().getColor(R.color.time_color2));
        alarmPaint.setColor(getResources().getColor(R.color.data_alarm_frame));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimension(R.dimen.font_normal2));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        clock = new Clock(getContext());
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(clock, lp2);

        label = new AutoResizeTextView(getContext());
        label.setGravity(Gravity.CENTER);
        // One line puts the label's fitter on its single-line path, and the dimension passed next
        // is already in pixels and becomes the label's maximum size with no further conversion.
        label.setLines(1);
        label.setTextSize(getResources().getDimension(R.dimen.font_small));
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Top margin from AppUtils.dipToPixels with 2, keeping the label off the top edge.
        lp.setMargins(0, (int) AppUtils.dipToPixels(getContext(), 2f), 0, 0);
        addView(label, lp);
    }

    public class Clock extends View {

        public Clock(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            fullRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
            canvas.drawRect(fullRect, whitePaint);

            // The top edge is height minus height times progress1, so the bar grows upward from
            // the bottom.
            progressRect1.set(0.0f, (float)getHeight() - (float)getHeight() * progress1, (float) getWidth(), (float) getHeight());
            canvas.drawRect(progressRect1, primaryPaint);

            // Drawn after the primary bar, so where progress2 is larger it covers that bar.
            progressRect2.set(0.0f, (float)getHeight() - (float)getHeight() * progress2, (float) getWidth(), (float) getHeight());
            canvas.drawRect(progressRect2, secondaryPaint);

            alarmRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
            // Exact float equality: 0.999f does not trigger it. With the paint's default fill
            // style the alarm rectangle covers the whole view, both bars included.
            if(progress2 == 1.0f)
                canvas.drawRect(alarmRect, alarmPaint);
        }
    }
}
