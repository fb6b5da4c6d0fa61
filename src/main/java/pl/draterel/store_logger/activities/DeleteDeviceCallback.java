/*
 * Handles the positive button of the delete dialog. It drops the device id from settings and the
 * device from the database, refreshes the list, then sends StoreDataService a "configId" command
 * with no device id. The other buttons do nothing.
 */
package pl.draterel.store_logger.activities;

import android.content.Intent;

import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.DialogCallback;
import unnamed.InputConfig;

public final class DeleteDeviceCallback implements DialogCallback {
    public final DevicesActivity activity;
    public final InputConfig device;

    public DeleteDeviceCallback(DevicesActivity activity, InputConfig device) {
        this.activity = activity;
        this.device = device;
    }

    public void onPositive() {
        this.activity.getSettingManager().removeDevice(this.device.sensorId);
        this.activity.getDataDBHelper().deleteDevice(this.device);
        this.activity.reloadDevices();
        Intent service = new Intent(this.activity, StoreDataService.class);
        service.putExtra("command", "configId");
        this.activity.startService(service);
    }

    public void onNeutral() {
    }

    public void onNegative() {
    }
}
