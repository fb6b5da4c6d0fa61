/*
 * Sorts ActivityTransition objects wherever a raw Comparator is accepted, comparing activity type
 * first and breaking ties on transition type.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.ActivityTransition;

import java.util.Comparator;

/**
 * Orders ActivityTransitions by getActivityType() ascending, then by getTransitionType() ascending; both arguments must be
 * non-null.
 */
public final class ActivityTransitionComparator implements Comparator {
    @Override  // java.util.Comparator
    public final int compare(Object first, Object second) {
        // With a raw Comparator, an argument that is not an ActivityTransition fails here with
        // ClassCastException.
        ActivityTransition transition = (ActivityTransition) first;
        ActivityTransition otherTransition = (ActivityTransition) second;
        Preconditions.checkNotNull(transition);
        Preconditions.checkNotNull(otherTransition);
        int activityType = transition.getActivityType();
        int otherActivityType = otherTransition.getActivityType();
        if (activityType != otherActivityType) {
            // Relational comparison rather than subtraction, so extreme int values cannot overflow
            // the sign; e.g. activity 2 sorts before 3 whatever the transition types.
            return activityType < otherActivityType ? -1 : 1;
        }
        int transitionType = transition.getTransitionType();
        int otherTransitionType = otherTransition.getTransitionType();
        if (transitionType == otherTransitionType) {
            return 0;
        }
        return transitionType >= otherTransitionType ? 1 : -1;
    }
}
