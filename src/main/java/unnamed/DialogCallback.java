package unnamed;

/**
 * Button callbacks of the app's dialogs (MessageDialog). onNeutral also reports a cancelled dialog.
 */
public interface DialogCallback {
    void onPositive();

    void onNegative();

    void onNeutral();

    default void onSelectedItem(int position) {
    }
}
