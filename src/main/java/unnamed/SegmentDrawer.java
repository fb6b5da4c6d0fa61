package unnamed;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapePath;

public abstract class SegmentDrawer {
    /**
     * Draws the segment (start, end) with the value measured for the given bounds.
     */
    public void drawSegmentInBounds(ShapePath renderer, float start, float end, RectF bounds, final CornerSize corners) {
        // The amplitude is measured from the bounds passed on each call, so it follows their
        // current size.
        final float totalAmplitude = corners.getCornerSize(bounds);
        drawSegment(renderer, start, end, totalAmplitude);
    }

    /**
     * Draws the segment (start, end).
     */
    public abstract void drawSegment(ShapePath renderer, float start, float end, float totalAmplitude);
}
