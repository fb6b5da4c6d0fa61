package pl.draterel.store_logger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes over a touch stream only when it moves more vertically than horizontally.
 */
public class CustomScrollView extends ScrollView {

    // Constructor to create this ScrollView with gesture detector
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new VerticalScrollListener());
        setFadingEdgeLength(0);
    }

    // Gesture detection
    public final GestureDetector gestureDetector;


    // Return false if we're scrolling in the x direction
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both sides are always evaluated so the detector sees every event; the ScrollView
        // intercepts only vertical drags, so horizontal drags stay with the child views.
        return super.onInterceptTouchEvent(ev) & gestureDetector.onTouchEvent(ev);
    }

    //Class to see whether a given touch in the ScrollView is a x or y scrolling touch

    public class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {


        /**
         * The distances are offsets since the previous scroll callback, and a tie counts as
         * horizontal.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

}
