/*
 * Stand-in for com.google.firebase.FirebaseApp.initializeApp (Firebase is not served to this build
 * and needs Google keys): there is nothing to set up, so it does nothing; the only member the app calls.
 */
package unnamed;

import android.content.Context;

public final class Bootstrap {
    public static void initialize(Context context) {
    }
}
