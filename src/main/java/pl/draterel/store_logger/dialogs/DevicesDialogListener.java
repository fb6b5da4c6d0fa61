package pl.draterel.store_logger.dialogs;

import unnamed.PrinterDevice;

/**
 * What DevicesDialogFragment reports: cancel (button, back or outside tap), scan again, a picked device.
 */
public interface DevicesDialogListener {
    void onCancelClick();

    void onScanClick();

    void onSelectDeviceClick(PrinterDevice device);
}
