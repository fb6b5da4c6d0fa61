/*
 * Stand-in for com.google.firebase.FirebaseApp.initializeApp (Firebase is not served to this build
 * and needs Google keys): remembers the application context, the only member the app calls.
 */
package unnamed;

import android.content.Context;

public final class Bootstrap {
    public static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
