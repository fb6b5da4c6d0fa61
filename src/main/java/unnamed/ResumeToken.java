/*
 * Holds one shared coroutines Symbol, named RESUME_TOKEN, for use as a marker.
 */
package unnamed;

import kotlinx.coroutines.internal.Symbol;

public abstract class ResumeToken {
    public static final Symbol resumeTokenKey = new Symbol("RESUME_TOKEN");
}
