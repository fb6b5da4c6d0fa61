package unnamed;

import android.graphics.RectF;

public abstract class SegmentDrawer {
    /**
     * Draws the segment (start, end) with the value measured for the given bounds.
     */
    public void drawSegmentInBounds(SegmentRenderer renderer, float start, float end, RectF bounds, final CornerMeasure corners) {
        // The amplitude is measured from the bounds passed on each call, so it follows their
        // current size.
        final float totalAmplitude = corners.measure(bounds);
        drawSegment(renderer, start, end, totalAmplitude);
    }

    /**
     * Draws the segment (start, end).
     */
    public abstract void drawSegment(SegmentRenderer renderer, float start, float end, float totalAmplitude);
}
