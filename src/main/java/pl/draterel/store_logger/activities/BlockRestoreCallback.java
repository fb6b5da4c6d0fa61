/*
 * Handles the confirmation for blocking or restoring one device. Mode 0 removes the device from
 * the database and sends StoreDataService a "block" command with its id. Any other mode saves the
 * id in settings, restores the device in the database and sends "restore". Both paths then reload
 * the list, and only the positive button acts.
 */
package pl.draterel.store_logger.activities;

import android.content.Intent;

import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.DialogCallback;
import unnamed.InputConfig;

public final class BlockRestoreCallback implements DialogCallback {
    /**
     * 0 means block. DevicesActivity passes 1 for devices already marked removed.
     */
    public final int mode;
    public final DevicesActivity activity;
    public final InputConfig device;

    public BlockRestoreCallback(int mode, DevicesActivity activity, InputConfig device) {
        this.mode = mode;
        this.activity = activity;
        this.device = device;
    }

    public void onPositive() {
        Intent service;
        if (this.mode == 0) {
            this.activity.getDataDBHelper().removeDevice(this.device);
            service = new Intent(this.activity, StoreDataService.class);
            service.putExtra("command", "block");
            service.putExtra("deviceId", this.device.sensorId);
            this.activity.startService(service);
        } else {
            this.activity.getSettingManager().saveDevice(this.device.sensorId);
            this.activity.getDataDBHelper().restoreDevice(this.device);
            service = new Intent(this.activity, StoreDataService.class);
            service.putExtra("command", "restore");
            service.putExtra("deviceId", this.device.sensorId);
            this.activity.startService(service);
        }

        this.activity.reloadDevices();
    }

    public void onNeutral() {
    }

    public void onNegative() {
    }
}
