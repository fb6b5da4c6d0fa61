/*
 * Draws a horizontal progress track and indicator segments. adjustCanvas moves the origin to the
 * track's center, clips to the track, and sets trackLength, scaledThickness, scaledCornerRadius
 * and drawFraction, so it has to run before the draw methods that read them. Track and indicator
 * fills both go through drawIndicatorRange, which turns 0..1 fractions into pixel spans drawn as a
 * stroked line or as rounded rectangles from drawRoundedRect.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

public final class LinearIndicatorDrawable extends IndicatorDrawer {
    public float drawFraction;
    public boolean isFullyRounded;
    public float scaledCornerRadius;
    public float scaledThickness;
    public float trackLength = 300.0f;

    public LinearIndicatorDrawable(LinearProgressIndicatorSpec linearProgressIndicatorSpec) {
        super(linearProgressIndicatorSpec);
    }

    @Override
    public void adjustCanvas(Canvas canvas, Rect rect, float f, boolean z, boolean z2) {
        this.trackLength = rect.width();
        float f2 = ((LinearProgressIndicatorSpec) this.spec).a;
        // When the bounds are taller than spec.a, the extra offset puts the clip at the bottom
        // edge; e.g. height 20 and a 4 center it at top+10+8 = top+18.
        canvas.translate(rect.left + (rect.width() / 2.0f), rect.top + (rect.height() / 2.0f) + Math.max(0.0f, (rect.height() - f2) / 2.0f));
        if (((LinearProgressIndicatorSpec) this.spec).j) {
            canvas.scale(-1.0f, 1.0f);
        }
        float f3 = this.trackLength / 2.0f;
        float f4 = f2 / 2.0f;
        canvas.clipRect(-f3, -f4, f3, f4);
        LinearProgressIndicatorSpec linearProgressIndicatorSpec = (LinearProgressIndicatorSpec) this.spec;
        // Integer division: a 5 and b 2 give 5/2 == 2, so this is true.
        this.isFullyRounded = linearProgressIndicatorSpec.a / 2 == linearProgressIndicatorSpec.b;
        this.scaledThickness = ((LinearProgressIndicatorSpec) this.spec).a * f;
        this.scaledCornerRadius = Math.min(linearProgressIndicatorSpec.a / 2, linearProgressIndicatorSpec.b) * f;
        if (z || z2) {
            if ((z && ((LinearProgressIndicatorSpec) this.spec).e == 2) || (z2 && ((LinearProgressIndicatorSpec) this.spec).f == 1)) {
                canvas.scale(1.0f, -1.0f);
            }
            if (z || (z2 && ((LinearProgressIndicatorSpec) this.spec).f != 3)) {
                // When a vertical flip was applied first, this shift moves toward the other edge;
                // e.g. a 8 and f 0.5 shift by 8*0.5/2 = 2.
                canvas.translate(0.0f, (((LinearProgressIndicatorSpec) this.spec).a * (1.0f - f)) / 2.0f);
            }
        }
        if (!z2 || ((LinearProgressIndicatorSpec) this.spec).f != 3) {
            this.drawFraction = 1.0f;
        } else {
            this.drawFraction = f;
        }
    }

    @Override
    public void drawStopIndicator(Canvas canvas, Paint paint, int i, int i2) {
        int color = Colors.withAlpha(i, i2);
        // Nothing is drawn when spec.k is not positive or the alpha-combined color is 0.
        if (((LinearProgressIndicatorSpec) this.spec).k <= 0 || color == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Centered half a thickness in from the track's end; drawRoundedRect caps its height at
        // scaledThickness.
        PointF pointF = new PointF((this.trackLength / 2.0f) - (this.scaledThickness / 2.0f), 0.0f);
        ProgressSpec indicatorSpec = this.spec;
        drawRoundedRectAt(canvas, paint, pointF, ((LinearProgressIndicatorSpec) indicatorSpec).k, ((LinearProgressIndicatorSpec) indicatorSpec).k);
    }

    @Override
    public void fillIndicator(Canvas canvas, Paint paint, IndicatorDrawer.ActiveIndicator indicator, int i) {
        drawIndicatorRange(canvas, paint, indicator.startFraction, indicator.endFraction, Colors.withAlpha(indicator.color, i), indicator.gapSize, indicator.gapSize);
    }

    @Override
    public void fillTrack(Canvas canvas, Paint paint, float f, float f2, int i, int i2, int i3) {
        drawIndicatorRange(canvas, paint, f, f2, Colors.withAlpha(i, i2), i3, i3);
    }

    @Override
    public int getPreferredHeight() {
        return ((LinearProgressIndicatorSpec) this.spec).a;
    }

    @Override
    public int getPreferredWidth() {
        return -1;
    }

    public final void drawIndicatorRange(Canvas canvas, Paint paint, float f, float f2, int i, int i2, int i3) {
        float clampedStart = NumberUtil.clamp(f, 0.0f, 1.0f);
        float clampedEnd = NumberUtil.clamp(f2, 0.0f, 1.0f);
        float start = Interpolation.lerp(1.0f - this.drawFraction, 1.0f, clampedStart);
        float end = Interpolation.lerp(1.0f - this.drawFraction, 1.0f, clampedEnd);
        // Gaps fade out over the outer 1% of each end, so a segment touching an end gets no gap
        // there: i2 4 at start 0.005 gives 4*0.005/0.01 = 2, and end 1.0 gives an end gap of 0.
        int startGap = (int) (i2 * NumberUtil.clamp(start, 0.0f, 0.01f) / 0.01f);
        int endGap = (int) (i3 * (1.0f - NumberUtil.clamp(end, 0.99f, 1.0f)) / 0.01f);
        float f3 = this.trackLength;
        int i4 = (int) ((start * f3) + startGap);
        int i5 = (int) ((end * f3) - endGap);
        // Pixel positions are measured from the track's left end; f4 shifts them into the centered
        // coordinates set by adjustCanvas.
        float f4 = (-f3) / 2.0f;
        // A span smaller than its gaps, or a reversed range, draws nothing.
        if (i4 > i5) {
            return;
        }
        float f5 = this.scaledCornerRadius;
        float f6 = i4 + f5;
        float f7 = i5 - f5;
        float f8 = f5 * 2.0f;
        paint.setColor(i);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(this.scaledThickness);
        // Span too short for a line between two corner radii: one rounded rect of width 2r at the
        // start is drawn clipped to another at the end, so only their overlap shows.
        if (f6 >= f7) {
            drawRoundedRect(canvas, paint, new PointF(f6 + f4, 0.0f), new PointF(f7 + f4, 0.0f), f8, this.scaledThickness);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        // A ROUND cap extends half the stroke width past each end, which is the corner radius when
        // spec.a is even, so the line reaches the i4 and i5 pixels.
        paint.setStrokeCap(this.isFullyRounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        float f9 = f6 + f4;
        float f11 = f7 + f4;
        canvas.drawLine(f9, 0.0f, f11, 0.0f, paint);
        if (this.isFullyRounded || this.scaledCornerRadius <= 0.0f) {
            return;
        }
        // With BUTT caps the line stops at the inset points, and filled rounded rects of width 2r
        // centered there supply the corners.
        paint.setStyle(Paint.Style.FILL);
        if (f6 > 0.0f) {
            drawRoundedRectAt(canvas, paint, new PointF(f9, 0.0f), f8, this.scaledThickness);
        }
        if (f7 < this.trackLength) {
            drawRoundedRectAt(canvas, paint, new PointF(f11, 0.0f), f8, this.scaledThickness);
        }
    }

    public final void drawRoundedRectAt(Canvas canvas, Paint paint, PointF pointF, float f, float f2) {
        drawRoundedRect(canvas, paint, pointF, null, f, f2);
    }

    public final void drawRoundedRect(Canvas canvas, Paint paint, PointF pointF, PointF pointF2, float f, float f2) {
        float height = Math.min(f2, this.scaledThickness);
        // Corner radius shrinks with height: radius 4, thickness 8 and height 4 give 4*4/8 = 2,
        // further capped at half the width.
        float f3 = (this.scaledCornerRadius * height) / this.scaledThickness;
        float cornerRadius = Math.min(f / 2.0f, f3);
        RectF rectF = new RectF((-f) / 2.0f, (-height) / 2.0f, f / 2.0f, height / 2.0f);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        if (pointF2 != null) {
            canvas.translate(pointF2.x, pointF2.y);
            Path path = new Path();
            path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CCW);
            canvas.clipPath(path);
            // Translating back makes pointF relative to the original origin rather than to
            // pointF2.
            canvas.translate(-pointF2.x, -pointF2.y);
        }
        canvas.translate(pointF.x, pointF.y);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }
}
