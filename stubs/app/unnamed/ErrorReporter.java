/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (not served to this build):
 * while collection is on, the messages go to the app log instead of a crash report.
 */
package unnamed;

public final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();
    private boolean enabled;

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String msg) {
        if (enabled) {
            Logger.log("[crash] " + msg);
        }
    }
}
