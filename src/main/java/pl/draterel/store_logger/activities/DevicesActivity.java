/*
 * Runs the device list screen: devices come from the database, sorted with DeviceNameComparator
 * and shown with their count against a limit of 30. Devices are added by scanning a QR code or
 * through the nearby-devices screen. Scan text returns through onActivityResult, is parsed on the
 * main thread by handleScanResult and stored by addDevice, which writes both the database and
 * settings. Row buttons toggle blocking or delete the device; toggling may first ask for the
 * stored password, and deletion is refused while MainActivity.currentStatus reports running. Every
 * change ends in reloadDevices.
 */
package pl.draterel.store_logger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.MessageDialog;
import unnamed.AppState;
import unnamed.DeviceListAdapter;
import unnamed.DeviceTypes;
import unnamed.DevicesBinding;
import unnamed.InputConfig;
import unnamed.MessageDialogs;
import unnamed.PasswordDialog;
import unnamed.PasswordManager;
import unnamed.SensorDatabase;
import unnamed.SettingsManager;
import unnamed.StringIds;

public final class DevicesActivity extends Hilt_DevicesActivity {
    /**
     * These fields are not created here; they are read through the getters and set through the
     * setters. onCreate and onResume both use them, so they must be assigned before those run.
     */
    public SensorDatabase dataDBHelper;
    public SettingsManager settingManager;
    public DevicesBinding binding;
    /**
     * Main-looper handler that defers scan handling until after onActivityResult returns.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The first callback handles the block/restore toggle and the second handles the delete
     * button.
     */
    public DeviceListAdapter adapter = new DeviceListAdapter(
            device -> onToggleClicked(this, (InputConfig) device),
            device -> onRemoveClicked(this, (InputConfig) device));

    public static final Unit onToggleClicked(DevicesActivity activity, InputConfig device) {
        // A device already marked removed gets mode 1, restore; any other device gets mode 0,
        // block. Null rows are ignored.
        if (device != null) {
            if (device.removed) {
                activity.confirmToggle(device, 1);
            } else {
                activity.confirmToggle(device, 0);
            }
        }
        return Unit.INSTANCE;
    }

    public static final Unit onRemoveClicked(DevicesActivity activity, InputConfig device) {
        if (device != null) {
            AppState appState = MainActivity.currentStatus;
            // While the app reports running, deletion is refused with an OK-only dialog whose
            // callback does nothing.
            if (appState != null && appState.running) {
                new MessageDialog(new NoOpDialogCallback(), activity.getString(StringIds.alert_cant_remove_when_active), null,
                        activity.getString(StringIds.ok)).show(activity.getSupportFragmentManager(), "Dialog");
                return Unit.INSTANCE;
            }
            new MessageDialog(new DeleteDeviceCallback(activity, device), activity.getString(StringIds.dialog_delete_decvice),
                    activity.getString(StringIds.cancel), activity.getString(StringIds.remove)).show(activity.getSupportFragmentManager(), "MessageDialog");
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs later on the main thread. A bare number is added as UNKNOWN_BLE. Otherwise exactly two
     * space-separated parts are required, the first being a known type. Parse or save errors
     * show an error toast.
     */
    public static final void handleScanResult(IntentResult result, DevicesActivity activity) {
        try {
            String contents = result.getContents();
            Intrinsics.checkNotNull(contents);
            // A code holds either a bare id or "<type> <number>"
            if (StringsKt.toIntOrNull(contents) != null) {
                activity.addDevice(Integer.parseInt(contents), "UNKNOWN_BLE");
                return;
            }
            // A limit of 0 means no limit, so doubled spaces produce empty parts and fail the
            // two-part check. For example, "LB-509  7" splits into three parts and shows the add
            // error.
            List parts = StringsKt.split(contents, new String[]{" "}, false, 0);
            if (parts.size() == 2) {
                String type = (String) parts.get(0);
                if (ArraysKt.contains(DeviceTypes.ALL, type)) {
                    // LB-512 and LB-509 numbers are moved into their own id ranges
                    int deviceId;
                    // For example, "LB-512 7" gives 50000007, "LB-509 7" gives 10000007, and any
                    // other known type with "7" keeps 7. A number that parseInt rejects, such as
                    // one too large for int, lands in the catch.
                    if (Intrinsics.areEqual(type, "LB-512")) {
                        deviceId = Integer.parseInt((String) parts.get(1)) + 50000000;
                    } else if (!Intrinsics.areEqual(type, "LB-509")) {
                        deviceId = Integer.parseInt((String) parts.get(1));
                    } else {
                        deviceId = Integer.parseInt((String) parts.get(1)) + 10000000;
                    }
                    activity.addDevice(deviceId, type);
                    return;
                }
                Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.alert_unknown_device_type), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.alert_error_add), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.alert_error_add), Toast.LENGTH_SHORT).show();
        }
    }

    public static final void startQrScan(DevicesActivity activity, View view) {
        // The scanner accepts QR codes only, shows no prompt text, locks orientation and beeps on
        // success. Its result arrives in onActivityResult.
        IntentIntegrator scanner = new IntentIntegrator(activity);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanner.setPrompt("");
        scanner.setOrientationLocked(true);
        scanner.setBeepEnabled(true);
        scanner.initiateScan();
    }

    public static final void openNearbyDevices(DevicesActivity activity, View view) {
        // The configure function adds nothing to the intent. The screen starts with request code
        // 0, so its result also passes through onActivityResult.
        Function1 configure = target -> configureNearbyIntent((Intent) target);
        int enterAnim = R.anim.slide_in_right;
        int exitAnim = R.anim.slide_from_center_to_left;
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, NearbyDevicesActivity.class);
        configure.invoke(intent);
        activity.startActivityForResult(intent, 0, null);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    public static final Unit configureNearbyIntent(Intent intent) {
        return Unit.INSTANCE;
    }

    public static final void onPasswordChecked(DevicesActivity activity, InputConfig device, int mode, boolean correct) {
        // Only a correct password leads on to the block/restore confirmation; a wrong one just
        // shows a toast.
        if (correct) {
            activity.showBlockRestoreDialog(device, mode);
            return;
        }
        Toast.makeText(activity, activity.getString(StringIds.alert_password_incorrect), Toast.LENGTH_SHORT).show();
    }

    public final void addDevice(int deviceId, String deviceType) {
        // For example, with 29 stored devices 29 + 1 = 30 passes, while with 30 the limit dialog
        // is shown and nothing is saved. An id already in the database is not saved again, but the
        // list is still reloaded.
        if (getDataDBHelper().getDevicesByTypes(DeviceTypes.ALL).size() + 1 > 30) {
            MessageDialogs.show(this, null, getString(StringIds.dialog_to_many_devices_added, Integer.valueOf(30)));
            return;
        }
        if (getDataDBHelper().findDeviceById(deviceId) == null) {
            InputConfig device = new InputConfig();
            device.sensorId = deviceId;
            device.modelName = deviceType;
            // The default name is built from the serial number string and the normalized id.
            device.deviceName = getString(StringIds.serial_number, device.getNormalizedId());
            getDataDBHelper().saveDevice(device);
            getSettingManager().saveDevice(device.sensorId);
        }
        reloadDevices();
    }

    public final SensorDatabase getDataDBHelper() {
        return dataDBHelper;
    }

    public final SettingsManager getSettingManager() {
        return settingManager;
    }

    public final void reloadDevices() {
        ArrayList devices = getDataDBHelper().getDevicesByTypes(DeviceTypes.ALL);
        Intrinsics.checkNotNull(devices);
        // The adapter receives a sorted copy. The empty-state text shows only when there are no
        // devices, and the title carries the count, such as the my_devices text followed by
        // "12/30".
        adapter.submitList(CollectionsKt.sortedWith(devices, new DeviceNameComparator()));
        View textViewEmpty = binding.textViewEmpty;
        textViewEmpty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        setTitle(getString(StringIds.my_devices) + " " + devices.size() + "/30");
    }

    public final void showBlockRestoreDialog(InputConfig device, int mode) {
        // Mode 0 selects the block message and button text, and any other mode selects the restore
        // ones. The positive button runs BlockRestoreCallback with the same mode.
        new MessageDialog(new BlockRestoreCallback(mode, this, device),
                getString(mode == 0 ? StringIds.dialog_remove_decvice : StringIds.dialog_restore_decvice), getString(StringIds.cancel),
                getString(mode == 0 ? StringIds.block : StringIds.restore)).show(getSupportFragmentManager(), "MessageDialog");
    }

    public final void confirmToggle(InputConfig device, int mode) {
        PasswordManager passwordStore = new PasswordManager(this);
        // With a stored password, the dialog checks the input against it and onPasswordChecked
        // decides what happens. Without one, the confirmation opens directly.
        if (passwordStore.hasPassword()) {
            PasswordDialog.newInstance(correct -> onPasswordChecked(this, device, mode, correct), passwordStore.getPassword())
                    .show(getSupportFragmentManager(), "Dialog");
            return;
        }
        showBlockRestoreDialog(device, mode);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out pair is set right after finish so it replaces the default exit transition.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super. A cancelled scan gives null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                handler.post(() -> handleScanResult(result, this));
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DevicesBinding.inflate(getLayoutInflater());
        ConstraintLayout root = binding.getRoot();
        setContentView(root);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar bar1 = getSupportActionBar();
        if (bar1 != null) {
            bar1.setDisplayShowHomeEnabled(true);
        }
        // This plain title is replaced with the counted title when onResume calls reloadDevices.
        setTitle(StringIds.my_devices);
        binding.recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // stackFromEnd makes the list fill from the bottom of the view.
        manager.setStackFromEnd(true);
        binding.recyclerView.setLayoutManager(manager);
        binding.recyclerView.setAdapter(adapter);
        binding.buttonAdd.setOnClickListener(view -> startQrScan(this, view));
        binding.buttonScanNearby.setOnClickListener(view -> openNearbyDevices(this, view));
        View buttonScanNearby = binding.buttonScanNearby;
        // The nearby-scan button is hidden whenever the hideNearby setting is nonzero.
        buttonScanNearby.setVisibility(getSettingManager().hideNearby != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while other screens were in front.
        reloadDevices();
        resumeLoader();
    }

    public final void setDataDBHelper(SensorDatabase dataDBHelper) {
        this.dataDBHelper = dataDBHelper;
    }

    public final void setSettingManager(SettingsManager settingManager) {
        this.settingManager = settingManager;
    }
}
