/*
 * Drives the detail screen for one logged sensor device: it shows the sensor's readings and
 * warnings, edits its alarm limits, name and save interval, and starts or stops a recording
 * session for the current track. onCreate decodes the Device from the "data" intent extra, wires
 * the views, registers three local broadcast receivers and fills the screen through refreshUi.
 * Each recording change is written through the DataRepository, mirrored into the shared device
 * list in MainActivity.currentStatus, and announced to StoreDataService. Leaving the screen always
 * passes through the overridden finish(), which offers a password-gated save whenever the inputs
 * differ from the device. A save hands back an encoded AlarmConfig2 as the activity result.
 */
package pl.draterel.store_logger.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelLazy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.dialogs.ChangePasswordDialog;
import pl.draterel.store_logger.dialogs.MessageDialog;
import pl.draterel.store_logger.dialogs.SetPasswordDialog;
import pl.draterel.store_logger.viewmodel.ConfigViewModel;

import kotlinx.serialization.json.Json;
import unnamed.ActivitySensorBinding;
import unnamed.AddressType;
import unnamed.AlarmConfig2;
import unnamed.AlertType;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.ArchiveManager;
import unnamed.DataRepository;
import unnamed.Device;
import unnamed.EditTextUtils;
import unnamed.FileReport;
import unnamed.InputConfig;
import unnamed.SensorDatabase;
import unnamed.SensorRecordingInfo;
import unnamed.SettingsManager;
import unnamed.SpinnerItem;
import unnamed.SpinnerItemType;
import pl.draterel.store_logger.R;
import kotlin.jvm.functions.Function1;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.DialogCallback;
import kotlin.Lazy;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.PasswordDialog;
import unnamed.PasswordManager;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import unnamed.TrackDialogFactory;
import kotlin.Unit;

@SuppressLint({"SetTextI18n"})
public final class SensorActivity extends Hilt_SensorActivity implements TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    public ActivitySensorBinding binding;
    // The repository, database and settings collaborators are assigned only through the public
    // setters below, never by this class itself, so they must be set before onCreate reads
    // getSettingManager() and getDbRepository().
    public ArchiveManager prefManager;
    public DataRepository dbRepository;
    public SensorDatabase dataDBHelper;
    public SettingsManager settingManager;
    // Track id used as the key for every recording record; it stays 0 when MainActivity has no
    // current report.
    public int trackId;
    // Kept so that refreshUi can retitle the password menu item later; it stays null until
    // onCreateOptionsMenu runs.
    public MenuItem mPasswordItem;
    public Device data;
    // Guards the overridden finish(): while false, leaving the screen first checks for unsaved
    // changes, and every deliberate exit sets it to true first.
    public boolean finishAllowed;
    // Becomes true once the device's configuration read has ended, after which refreshUi stops
    // resetting the interval spinner, so the user's choice survives later refreshes.
    public boolean intervalInitialized;
    public int progressValue;
    public ProgressDialog downloadDialog;
    public ProgressDialog processingDialog;
    // The ConfigViewModel is built on first getValue() call, scoped to this activity's ViewModel
    // store.
    public final Lazy configViewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(ConfigViewModel.class), new ViewModelStoreSupplier(this), new FactorySupplier(this), new CreationExtrasSupplier(null, this));
    // Address suggestions for the address dialog; it starts empty and is replaced each time the
    // view model's address LiveData emits.
    public List devices = CollectionsKt.emptyList();
    // Two-digit-year format for the last-reading time in refreshUi; formatTime below, with a
    // four-digit year, is used for the recording start label.
    public final SimpleDateFormat formatShort = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
    public final SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    // true until the first progress event of an archive download arrives
    public boolean recording = true;
    // Any "event-refresh-logs" broadcast re-reads this device from the shared status list and
    // redraws the screen without overwriting the user's inputs.
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };
    // Handles "event-archive" broadcasts from the archive download. The expected order is "start",
    // several "progress", then "end" or "error".
    public final BroadcastReceiver archiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command != null) {
                switch (command) {
                    case "progress":
                        // Only the first progress event after "start" swaps the connecting dialog
                        // for a progress dialog sized by "count". For example, start, then
                        // progress(count 50, value 1), then progress(value 2) gives one dialog
                        // with max 50 whose bar moves from 1 to 2.
                        if (recording) {
                            dismissDownloadDialog();
                            progressValue = intent.getIntExtra("count", 0);
                            showDownloadDialog(progressValue);
                        }
                        recording = false;
                        setDownloadProgress(intent.getIntExtra("value", 0));
                        break;
                    case "end":
                        dismissDownloadDialog();
                        showArchiveFinished();
                        break;
                    case "error": {
                        dismissDownloadDialog();
                        // A missing "value" counts as reason 1. Reason 3 also refreshes the device
                        // before the message is shown.
                        int reason = intent.getIntExtra("value", 1);
                        if (reason == 3) {
                            refreshData();
                        }
                        showArchiveError(reason);
                        break;
                    }
                    case "start":
                        showConnectingDialog();
                        recording = true;
                        break;
                    default:
                        break;
                }
            }
        }
    };
    // Only the "end" command of a password change is handled; a missing status is read as 1, which
    // showPasswordResult reports as a failure.
    public final BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if ("end".equals(command)) {
                showPasswordResult(intent.getIntExtra("status", 1));
            }
        }
    };

    public final ArchiveManager getPrefManager() {
        return prefManager;
    }

    public final void setPrefManager(ArchiveManager prefManager) {
        this.prefManager = prefManager;
    }

    public final DataRepository getDbRepository() {
        return dbRepository;
    }

    public final void setDbRepository(DataRepository dbRepository) {
        this.dbRepository = dbRepository;
    }

    public final SensorDatabase getDataDBHelper() {
        return dataDBHelper;
    }

    public final void setDataDBHelper(SensorDatabase dataDBHelper) {
        this.dataDBHelper = dataDBHelper;
    }

    public final SettingsManager getSettingManager() {
        return settingManager;
    }

    public final void setSettingManager(SettingsManager settingManager) {
        this.settingManager = settingManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the layout is set first, receivers and listeners follow, and
        // the text watchers are added only after refreshUi(true) has filled the fields, so that
        // filling does not trigger updateSaveButton.
        super.onCreate(savedInstanceState);
        ActivitySensorBinding inflate = ActivitySensorBinding.inflate(getLayoutInflater());
        binding = inflate;
        setContentView(inflate.getRoot());
        LiveData addressName = ((ConfigViewModel) configViewModel.getValue()).getAddressName();
        final class AddressListCallback extends Lambda implements Function1 {
            public AddressListCallback() {
                super(1);
            }

            public final void onList(List list) {
                devices = list;
            }

            @Override
            public Object invoke(Object o) {
                onList((List) o);
                return Unit.INSTANCE;
            }
        }
        // The observer is tied to this activity's lifecycle, so devices is updated only while the
        // screen is active.
        addressName.observe(this, new FunctionObserver(new AddressListCallback()));
        AppState status = MainActivity.currentStatus;
        FileReport track;
        // A track id is taken only when both the current status and its report exist.
        if (status != null && (track = status.getReport()) != null) {
            trackId = track.id;
        } else {
            trackId = 0;
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setHomeButtonEnabled(true);
        }
        // This receiver is registered before the "data" check, so onDestroy can always unregister
        // it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs"));
        String json = getIntent().getStringExtra("data");
        // The extra is a JSON string decoded with the Device serializer.
        Device device = json == null ? null : Json.Default.decodeFromString(Device.Companion.serializer(), json);
        // Without the "data" extra, onCreate stops here. Only the refresh receiver is registered
        // and no click handlers are set.
        if (device == null) {
            return;
        }
        data = device;
        setTitle(device.stripDeviceKey());
        ActivitySensorBinding activitySensorBinding = binding;
        // The recording card and its buttons are wired only when recordingType is 1; otherwise
        // they keep their layout defaults and have no click handlers.
        if (getSettingManager().recordingType == 1) {
            activitySensorBinding.buttonCancel.setOnClickListener(view -> onCancelClick(this, view));
            activitySensorBinding.buttonRecordingNew.setOnClickListener(view -> onRecordingNewClick(this, view));
            activitySensorBinding.buttonRecordingContinue.setOnClickListener(view -> onRecordingContinueClick(this, view));
            activitySensorBinding.cardViewRecording.setVisibility(View.VISIBLE);
            // The initial button state is read from the database: an active record shows Stop in
            // red with Cancel. Otherwise a paused record replaces the main button with the New and
            // Continue choices.
            boolean isActive = getDbRepository().isActive(trackId, data.deviceId);
            activitySensorBinding.buttonRecording.setOnClickListener(view -> onRecordingClick(this, view));
            if (isActive) {
                activitySensorBinding.buttonCancel.setVisibility(View.VISIBLE);
                activitySensorBinding.buttonRecording.setText(getString(R.string.sensor_stop));
                activitySensorBinding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)));
            } else {
                if (getDbRepository().hasPausedRecord(trackId, data.deviceId)) {
                    activitySensorBinding.buttonRecording.setVisibility(View.GONE);
                    binding.buttonRecordingNew.setVisibility(View.VISIBLE);
                    binding.buttonRecordingContinue.setVisibility(View.VISIBLE);
                }
                activitySensorBinding.buttonCancel.setVisibility(View.GONE);
                activitySensorBinding.buttonRecording.setText(getString(R.string.sensor_start));
            }
            updateAddressLabels();
        }
        activitySensorBinding.layoutAlarm.linearAlarmHum.setVisibility(View.GONE);
        // Supported models get a 15-character name limit and lose the archive-related controls;
        // the others get a 7-character limit. The menu item is usually still null here, so
        // onCreateOptionsMenu repeats the hiding.
        if (InputConfig.Companion.isSupportedModel(data)) {
            activitySensorBinding.textInputLayoutName.setCounterMaxLength(15);
            activitySensorBinding.editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            activitySensorBinding.checkBoxDeleteData.setVisibility(View.GONE);
            activitySensorBinding.buttonDownload.setVisibility(View.GONE);
            activitySensorBinding.textViewArchiveInfo.setVisibility(View.GONE);
            MenuItem menuItem = mPasswordItem;
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        } else {
            activitySensorBinding.textInputLayoutName.setCounterMaxLength(7);
            activitySensorBinding.editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        }
        // The -40..125 range filter is set on both temperature fields only for models that are not
        // supported ones; the humidity fields always get a 0..100 filter.
        if (!InputConfig.Companion.isSupportedModel(data)) {
            TextView textEditTemperature1 = getInputField(0, 0);
            if (textEditTemperature1 != null) {
                textEditTemperature1.setFilters(new InputFilter[]{new NumberRangeFilter(-40, 125)});
            }
            TextView textEditTemperature2 = getInputField(0, 1);
            if (textEditTemperature2 != null) {
                textEditTemperature2.setFilters(new InputFilter[]{new NumberRangeFilter(-40, 125)});
            }
        }
        activitySensorBinding.editTextHumidity1.setFilters(new InputFilter[]{new NumberRangeFilter(0, 100)});
        activitySensorBinding.editTextHumidity2.setFilters(new InputFilter[]{new NumberRangeFilter(0, 100)});
        activitySensorBinding.buttonCancelSave.setOnClickListener(view -> onCancelSaveClick(this, view));
        activitySensorBinding.buttonSave.setOnClickListener(view -> onSaveClick(this, view));
        // Passing true makes refreshUi write the device's current limits and name into the input
        // fields.
        refreshUi(true);
        // getInputField returns only two temperature fields, at indexes 0 and 1 of sensor 0, so
        // this loop covers all of them.
        for (int i = 0; i < 2; i++) {
            TextView textEditTemperature = getInputField(0, i);
            if (textEditTemperature != null) {
                textEditTemperature.addTextChangedListener(this);
            }
        }
        activitySensorBinding.editTextHumidity1.addTextChangedListener(this);
        activitySensorBinding.editTextHumidity2.addTextChangedListener(this);
        activitySensorBinding.editTextName.addTextChangedListener(this);
        // Changes to the spinner and the text fields all end in updateSaveButton, which shows the
        // save bar only while something differs from the device.
        activitySensorBinding.spinnerInterval.setOnItemSelectedListener(this);
        activitySensorBinding.textViewDownload.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonDownload.setOnClickListener(view -> onDownloadClick(this, activitySensorBinding, view));
        activitySensorBinding.linearPassword.setOnClickListener(view -> onPasswordClick(this, view));
        // The password row appears only for a locked device; refreshUi applies the same rule on
        // each refresh.
        if (!data.locked) {
            activitySensorBinding.linearPassword.setVisibility(View.GONE);
        }
        // The archive and password receivers are registered only for a decoded device, as the last
        // step of onCreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(archiveReceiver, new IntentFilter("event-archive"));
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver, new IntentFilter("event-change-password"));
    }

    public static final void onCancelClick(SensorActivity activity, View view) {
        activity.confirmCancelRecording();
    }

    // On Yes the session is reset to the stopped state without writing an end record; No does
    // nothing.
    public final void confirmCancelRecording() {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                showStoppedState();
            }
        }, getString(R.string.dialog_cancel), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
    }

    public static final void onRecordingNewClick(SensorActivity activity, View view) {
        activity.confirmNewRecording();
    }

    // On Yes a fresh pickup record is inserted with an empty note, even when a paused record
    // exists.
    public final void confirmNewRecording() {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                startPickupRecording("");
            }
        }, getString(R.string.dialog_start_new), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
    }

    public static final void onRecordingContinueClick(SensorActivity activity, View view) {
        activity.confirmContinueRecording();
    }

    // On Yes the paused session becomes active again; no new start record is written.
    public final void confirmContinueRecording() {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                showRecordingState();
            }
        }, getString(R.string.dialog_start_continue), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
    }

    public static final void onPasswordClick(SensorActivity activity, View view) {
        activity.showSetPasswordDialog();
    }

    // Shown for a locked device; the entered password goes to onPasswordEntered.
    public final void showSetPasswordDialog() {
        new SetPasswordDialog(password -> onPasswordEntered(this, password)).show(getSupportFragmentManager(), "Dialog");
    }

    // Passwords shorter than 6 characters are rejected with a toast and the screen stays open; 6
    // is also the number shown in the message.
    public static final void onPasswordEntered(SensorActivity activity, String password) {
        if (password.length() < 6) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.alert_password_length, Integer.valueOf(6)), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity.getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "ble-password");
        intent.putExtra("address", activity.data.macAddress);
        intent.putExtra("password", password);
        // The new password goes to the service under the device address held in data.macAddress. The
        // screen then closes at once without waiting for a result.
        activity.startService(intent);
        activity.finishAllowed = true;
        activity.finish();
    }

    // The database, not the button label, decides the action: an active record leads to the stop
    // flow, otherwise the start flow.
    public static final void onRecordingClick(SensorActivity activity, View view) {
        if (!activity.getDbRepository().isActive(activity.trackId, activity.data.deviceId)) {
            activity.startRecordingFlow();
        } else {
            activity.stopRecordingFlow();
        }
    }

    public final void startRecordingFlow() {
        // pointsForSensor 1 or 3 asks for a pickup address before starting; any other value only
        // asks for a Yes/No confirmation and starts with an empty note.
        if (CollectionsKt.listOf(new Integer[]{1, 3}).contains(getSettingManager().pointsForSensor)) {
            showAddressDialog(AddressType.PICKUP);
        } else {
            new MessageDialog(new DialogCallback() {
                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onPositive() {
                    startPickupRecording("");
                }
            }, getString(R.string.dialog_start), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
        }
    }

    public final void stopRecordingFlow() {
        // pointsForSensor 2 or 3 asks for a delivery address before stopping; any other value
        // confirms and stops with an empty note.
        if (CollectionsKt.listOf(new Integer[]{2, 3}).contains(getSettingManager().pointsForSensor)) {
            showAddressDialog(AddressType.DELIVERY);
        } else {
            new MessageDialog(new DialogCallback() {
                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onPositive() {
                    finishRecording("");
                }
            }, getString(R.string.dialog_stop), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
        }
    }

    // The same dialog serves both ends of a session: type selects the title and whether the
    // entered text starts or finishes the recording.
    public final void showAddressDialog(AddressType type) {
        final class AddressCallback extends Lambda implements Function1 {
            public AddressCallback() {
                super(1);
            }

            public final void onAddress(String it) {
                // An empty address only shows a toast; no recording state changes.
                if (it.length() == 0) {
                    Context context = SensorActivity.this;
                    Toast.makeText(context, context.getString(R.string.alert_fill_address), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (type == AddressType.PICKUP) {
                    startPickupRecording(it);
                } else {
                    finishRecording(it);
                }
            }

            @Override
            public Object invoke(Object o) {
                onAddress((String) o);
                return Unit.INSTANCE;
            }
        }
        // An empty ADDRESS_NAME item is placed in front of the observed addresses, and the
        // dataFromLbx flag equal to 1 is passed to the dialog as a boolean.
        TrackDialogFactory.INSTANCE.newInstance(CollectionsKt.plus(CollectionsKt.listOf(new SpinnerItem(0, SpinnerItemType.ADDRESS_NAME, "", "")), devices), getSettingManager().dataFromLbx == 1, getString(type == AddressType.PICKUP ? R.string.dialog_start : R.string.dialog_stop), new AddressCallback()).show(getSupportFragmentManager(), "TrackDialog");
    }

    // Switches the buttons to the recording state, then stores the new session. Once started, the
    // next expected event is a delivery, so the active type is set to DELIVERY.
    public final void startPickupRecording(String note) {
        ActivitySensorBinding activitySensorBinding = binding;
        activitySensorBinding.buttonRecordingContinue.setVisibility(View.GONE);
        activitySensorBinding.buttonRecordingNew.setVisibility(View.GONE);
        activitySensorBinding.buttonCancel.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecording.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecording.setText(getString(R.string.sensor_stop));
        activitySensorBinding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)));
        getDbRepository().setActiveType(trackId, data.deviceId, AddressType.DELIVERY);
        // The start time is stored in whole Unix seconds, cast to int.
        getDbRepository().insertStart(new SensorRecordingInfo(trackId, data.deviceId, AddressType.PICKUP, note, (int) (System.currentTimeMillis() / 1000)));
        Device found = null;
        // The flag is set on the shared device list entry with the same deviceId. data is decoded
        // from the intent, so it sees this flag only after refreshData replaces it with the list
        // entry.
        List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
        if (m != null) {
            for (Device item : m) {
                if (item.deviceId == data.deviceId) {
                    found = item;
                    break;
                }
            }
        }
        if (found != null) {
            found.recordingActive = true;
        }
        // Every recording change ends by sending "logVersion" to StoreDataService and redrawing
        // the address labels.
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        updateAddressLabels();
    }

    // Stops the session by inserting a DELIVERY end record with the note and the current Unix
    // seconds, then offers New and Continue in place of the main button.
    public final void finishRecording(String note) {
        ActivitySensorBinding activitySensorBinding = binding;
        activitySensorBinding.buttonCancel.setVisibility(View.GONE);
        activitySensorBinding.buttonRecordingNew.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecordingContinue.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecording.setVisibility(View.GONE);
        getDbRepository().insertEnd(new SensorRecordingInfo(trackId, data.deviceId, AddressType.DELIVERY, note, (int) (System.currentTimeMillis() / 1000)));
        Device found = null;
        List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
        if (m != null) {
            for (Device item : m) {
                if (item.deviceId == data.deviceId) {
                    found = item;
                    break;
                }
            }
        }
        if (found != null) {
            found.recordingActive = false;
        }
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        updateAddressLabels();
    }

    // Leaves without saving; setting finishAllowed first stops finish() from asking about unsaved
    // changes.
    public static final void onCancelSaveClick(SensorActivity activity, View view) {
        activity.finishAllowed = true;
        activity.finish();
    }

    public static final void onSaveClick(SensorActivity activity, View view) {
        activity.requestPasswordThenSave();
    }

    // Only sensor 0 has fields: index 0 is the low and index 1 the high temperature alarm. Every
    // other pair returns null, which is why callers null-check the result.
    public final EditText getInputField(int sensorIndex, int fieldIndex) {
        if (sensorIndex == 0 && fieldIndex == 0) {
            return binding.layoutAlarm.editTextTempLow;
        }
        if (sensorIndex == 0 && fieldIndex == 1) {
            return binding.layoutAlarm.editTextTempHigh;
        }
        return null;
    }

    // Any exception during the refresh is swallowed, so a failed redraw leaves the screen as it
    // was.
    public final void refreshData() {
        try {
            List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
            if (m != null) {
                for (Device item : m) {
                    // The loop does not stop at the first match, so with duplicate ids the last
                    // matching entry becomes data.
                    if (data.deviceId == item.deviceId) {
                        data = item;
                    }
                }
            }
            refreshUi(false);
        } catch (Exception e) {
        }
    }

    // Redraws the whole screen from data. setInput true overwrites the input fields with the
    // device's values; false keeps what the user typed, unless the configuration read has ended
    // and all four limit fields are still empty.
    public final void refreshUi(boolean setInput) {
        ActivitySensorBinding activitySensorBinding = binding;
        // The configuration warning stays visible until the device reports that its configuration
        // read has ended.
        activitySensorBinding.textViewBLEConfigAlert.setVisibility(!data.bleConfigReadEnded ? 0 : 8);
        activitySensorBinding.textViewStoppedError.setVisibility(View.VISIBLE);
        // sameNameCount includes this device itself, so a value above 1 means another device in
        // the list shows the same stripped name.
        List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
        int sameNameCount = 0;
        if (m != null && !m.isEmpty()) {
            for (Device item : m) {
                if (Objects.equals(data.stripDeviceKey(), item.stripDeviceKey())) {
                    sameNameCount++;
                }
            }
        }
        // The error card is shown when the device has any alarm or a duplicate name; the text is
        // rebuilt from empty on every refresh.
        activitySensorBinding.cardViewErrors.setVisibility(data.hasAnyAlarm() || sameNameCount > 1 ? 0 : 8);
        activitySensorBinding.textViewErrors.setText(null);
        if (data.lbDeviceErrors[AlertType.BRING_UP.ordinal()]) {
            activitySensorBinding.textViewErrors.append(getString(R.string.error_bring_up));
            activitySensorBinding.textViewErrors.append("\n");
        }
        if (data.lbDeviceErrors[AlertType.NO_CAL.ordinal()]) {
            activitySensorBinding.textViewErrors.append(getString(R.string.error_no_cal));
            activitySensorBinding.textViewErrors.append("\n");
        }
        if (data.isHwErrorOnly()) {
            activitySensorBinding.textViewErrors.append(getString(R.string.error_hw_error));
            activitySensorBinding.textViewErrors.append("\n");
        }
        if (data.hasMissingReading()) {
            activitySensorBinding.textViewErrors.append(getString(R.string.error_meas));
            activitySensorBinding.textViewErrors.append("\n");
        }
        if (sameNameCount > 1) {
            // The two leading spaces give the ImageSpan a character to cover: the icon replaces
            // the first space and the second separates it from the text.
            SpannableString spannableString = new SpannableString("  " + getString(R.string.error_name_exists2));
            spannableString.setSpan(new ImageSpan(this, R.drawable.baseline_abc_24), 0, 1, 33);
            activitySensorBinding.textViewErrors.append(spannableString);
            activitySensorBinding.textViewErrors.append("\n");
        }
        // An alternative temperature warning adds a battery note only when the low-battery warning
        // below will not already appear.
        if (data.isAltTemp()) {
            SpannableString spannableString2 = new SpannableString("  " + getString(R.string.error_alt_temp));
            spannableString2.setSpan(new ImageSpan(this, R.drawable.alt_temp_error_20), 0, 1, 33);
            activitySensorBinding.textViewErrors.append(spannableString2);
            activitySensorBinding.textViewErrors.append("\n");
            if (!data.isBatteryLow()) {
                activitySensorBinding.textViewErrors.append(getString(R.string.alt_battery_error));
                activitySensorBinding.textViewErrors.append("\n");
            }
        }
        if (data.isBatteryLow()) {
            SpannableString spannableString3 = new SpannableString("  " + getString(R.string.error_bat_low));
            spannableString3.setSpan(new ImageSpan(this, R.drawable.low_battery), 0, 1, 33);
            activitySensorBinding.textViewErrors.append(spannableString3);
            activitySensorBinding.textViewErrors.append("\n");
        }
        TextView textViewErrors = activitySensorBinding.textViewErrors;
        textViewErrors.setText(textViewErrors.getText());
        // An unlocked device hides the password row and offers "change password"; a locked one
        // shows the row and offers "set password".
        if (!data.locked) {
            activitySensorBinding.linearPassword.setVisibility(View.GONE);
            MenuItem menuItem = mPasswordItem;
            if (menuItem != null) {
                menuItem.setTitle(R.string.change_password);
            }
        } else {
            activitySensorBinding.linearPassword.setVisibility(View.VISIBLE);
            MenuItem menuItem2 = mPasswordItem;
            if (menuItem2 != null) {
                menuItem2.setTitle(R.string.set_password);
            }
        }
        activitySensorBinding.deviceLevel.setText(data.deviceName);
        activitySensorBinding.deviceId.setText(String.valueOf(data.deviceId));
        long currentTimeMillis = System.currentTimeMillis();
        // data.lastReadTimestamp is a Unix time in seconds. For example, data 125 s old shows 2 minutes.
        int secondsAgo = (int) ((currentTimeMillis - data.lastReadTimestamp * 1000L) / 1000);
        String lastDataText = getString(R.string.last_data_text, Integer.valueOf(secondsAgo / 60));
        activitySensorBinding.textViewLastData.setText(StringsKt.trimIndent("\n            " + lastDataText + "\n            " + formatShort.format(new Date(data.lastReadTimestamp * 1000L)) + "\n            "));
        activitySensorBinding.textViewLastData.setTextColor(ContextCompat.getColor(this, R.color.status_1));
        // Age is rebuilt from whole seconds; data 130 s old gives 130000 ms, which reaches the
        // 120000 limit and turns the text to status_4, as does a timeout flag.
        long ageMillis = (int) (System.currentTimeMillis() / 1000 - data.lastReadTimestamp) * 1000L;
        if (data.timeout || ageMillis >= 120000) {
            activitySensorBinding.textViewLastData.setTextColor(ContextCompat.getColor(this, R.color.status_4));
        }
        activitySensorBinding.textViewRSSI.setText(data.rssi + " dBm");
        activitySensorBinding.textViewBattery.setVisibility(View.VISIBLE);
        if (data.alarmBattery) {
            activitySensorBinding.textViewBattery.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            activitySensorBinding.textViewBattery.setTextColor(-16777216);
        }
        // The voltage uses two decimals in the default locale; for example 3.0 V with 87 percent
        // shows "87% (3.00V)".
        String voltage = String.format("%.2f", Float.valueOf(data.batteryVoltage));
        activitySensorBinding.textViewBattery.setText(data.batteryLevel + "% (" + voltage + "V)");
        TextView textViewSensorTemp = (TextView) activitySensorBinding.card1.getRoot().findViewById(R.id.textViewSensorTemp);
        // A missing reading or a hardware-error-only state shows "-" in place of the value.
        if (!data.isMissing(data.getTemperature()) && !data.isHwErrorOnly()) {
            textViewSensorTemp.setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(data.getTemperature())));
        } else {
            textViewSensorTemp.setText("-");
        }
        if (data.isTempOutOfRange()) {
            activitySensorBinding.card1.getRoot().setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_2));
        } else {
            activitySensorBinding.card1.getRoot().setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_1));
        }
        // The humidity card is hidden first and shown again only for deviceType 1, so other types
        // never show a stale humidity value.
        activitySensorBinding.card2.setVisibility(View.GONE);
        if (data.deviceType == 1) {
            activitySensorBinding.card2.setVisibility(View.VISIBLE);
            if (data.isHumidityOutOfRange()) {
                activitySensorBinding.card2.setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_2));
            } else {
                activitySensorBinding.card2.setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_1));
            }
            TextView textViewSensorHum = (TextView) findViewById(R.id.textViewSensorHum);
            if (!data.isMissing(data.getHumidity()) && !data.isHwErrorOnly()) {
                textViewSensorHum.setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(data.getHumidity())));
            } else {
                textViewSensorHum.setText("-");
            }
        }
        View linearAlarmHum = findViewById(R.id.linearAlarmHum);
        if (data.deviceType != 1) {
            linearAlarmHum.setVisibility(View.GONE);
        }
        // maps the device interval in seconds to the spinner position
        int intervalIndex;
        // Worked examples: 10 or less gives 0, 45 gives 2, 300 gives 4, and anything above 3600
        // also falls back to 0.
        if (data.saveInterval > 10) {
            if (data.saveInterval <= 30) {
                intervalIndex = 1;
            } else if (data.saveInterval <= 60) {
                intervalIndex = 2;
            } else if (data.saveInterval <= 120) {
                intervalIndex = 3;
            } else if (data.saveInterval <= 300) {
                intervalIndex = 4;
            } else if (data.saveInterval <= 900) {
                intervalIndex = 5;
            } else if (data.saveInterval <= 1800) {
                intervalIndex = 6;
            } else if (data.saveInterval <= 3600) {
                intervalIndex = 7;
            } else {
                intervalIndex = 0;
            }
        } else {
            intervalIndex = 0;
        }
        // The spinner is set from the device only until the configuration read has ended; after
        // that the user's selection is left alone.
        if (!intervalInitialized) {
            activitySensorBinding.spinnerInterval.setSelection(intervalIndex);
        }
        if (data.bleConfigReadEnded) {
            intervalInitialized = true;
        }
        // This forces the device values into the inputs once, on the first refresh after the
        // configuration arrives while the fields are still empty.
        if (data.bleConfigReadEnded) {
            EditText tempLow = getInputField(0, 0);
            if (TextUtils.isEmpty(tempLow != null ? tempLow.getText() : null)) {
                EditText tempHigh = getInputField(0, 1);
                if (TextUtils.isEmpty(tempHigh != null ? tempHigh.getText() : null) && TextUtils.isEmpty(activitySensorBinding.editTextHumidity1.getText())
                        && TextUtils.isEmpty(activitySensorBinding.editTextHumidity2.getText())) {
                    setInput = true;
                }
            }
        }
        if (setInput) {
            TextView textEditTemperature1 = getInputField(0, 0);
            if (textEditTemperature1 != null) {
                textEditTemperature1.setText(String.format(Locale.getDefault(), "%.0f", Float.valueOf(data.alarmTempLow)));
            }
            TextView textEditTemperature2 = getInputField(0, 1);
            if (textEditTemperature2 != null) {
                textEditTemperature2.setText(String.format(Locale.getDefault(), "%.0f", Float.valueOf(data.alarmTempHigh)));
            }
            activitySensorBinding.editTextHumidity1.setText(String.format(Locale.getDefault(), "%.0f", Float.valueOf(data.alarmHumLow)));
            activitySensorBinding.editTextHumidity2.setText(String.format(Locale.getDefault(), "%.0f", Float.valueOf(data.alarmHumHigh)));
            activitySensorBinding.editTextName.setText(data.stripDeviceKey());
        }
        // Until the configuration read ends, the limit fields stay empty and both reading cards
        // return to the neutral status_1 color.
        if (!data.bleConfigReadEnded) {
            TextView textEditTemperature12 = getInputField(0, 0);
            if (textEditTemperature12 != null) {
                textEditTemperature12.setText("");
            }
            TextView textEditTemperature22 = getInputField(0, 1);
            if (textEditTemperature22 != null) {
                textEditTemperature22.setText("");
            }
            activitySensorBinding.editTextHumidity1.setText("");
            activitySensorBinding.editTextHumidity2.setText("");
            CardView cardViewTemp = (CardView) findViewById(R.id.cardViewTemp);
            ((CardView) findViewById(R.id.cardViewHum)).setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_1));
            cardViewTemp.setCardBackgroundColor(ContextCompat.getColor(this, R.color.status_1));
        }
    }

    // Opens GraphActivity for this device's name with the report flag; onHumidityClick differs
    // only by adding viewType 1.
    public final void onTempClick(View v) {
        Intent intent = new Intent(this, GraphActivity.class);
        intent.putExtra("deviceName", data.name);
        intent.putExtra("isReport", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public final void onHumidityClick(View v) {
        Intent intent = new Intent(this, GraphActivity.class);
        intent.putExtra("deviceName", data.name);
        intent.putExtra("viewType", 1);
        intent.putExtra("isReport", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    // Errors while showing the dialog, for example after the activity state was saved, are
    // swallowed.
    public final void showArchiveFinished() {
        try {
            new MessageDialog(null, getString(R.string.dialog_archive_finished_correct), null, getString(R.string.ok)).show(getSupportFragmentManager(), "Dialog");
        } catch (Exception e) {
        }
    }

    // Clearing the field afterwards lets the first progress event and onDestroy call this safely
    // more than once.
    public final void dismissDownloadDialog() {
        try {
            Dialog dialog = downloadDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            downloadDialog = null;
        } catch (Exception e) {
        }
    }

    // Replaces the field with a new non-cancelable dialog whose maximum is the expected count.
    // Supported models get the spinner style, the others the horizontal bar style, where the
    // maximum and progress are shown.
    public final void showDownloadDialog(int max) {
        try {
            ProgressDialog progressDialog = new ProgressDialog(this);
            downloadDialog = progressDialog;
            progressDialog.setMessage(getString(R.string.downloading));
            Dialog dialog = downloadDialog;
            if (dialog != null) {
                dialog.setCancelable(false);
            }
            if (InputConfig.Companion.isSupportedModel(data)) {
                ProgressDialog progressDialog2 = downloadDialog;
                if (progressDialog2 != null) {
                    progressDialog2.setProgressStyle(0);
                }
            } else {
                ProgressDialog progressDialog3 = downloadDialog;
                if (progressDialog3 != null) {
                    progressDialog3.setProgressStyle(1);
                }
            }
            ProgressDialog progressDialog4 = downloadDialog;
            if (progressDialog4 != null) {
                progressDialog4.setMax(max);
            }
            Dialog dialog2 = downloadDialog;
            if (dialog2 != null) {
                dialog2.show();
            }
        } catch (Exception e) {
        }
    }

    // Progress events that arrive when no dialog is open are ignored.
    public final void setDownloadProgress(int download) {
        ProgressDialog progressDialog = downloadDialog;
        if (progressDialog != null) {
            progressDialog.setProgress(download);
        }
    }

    // The connecting dialog is stored in downloadDialog, so the first progress event or the end or
    // error event dismisses it.
    public final void showConnectingDialog() {
        try {
            ProgressDialog progressDialog = new ProgressDialog(this);
            downloadDialog = progressDialog;
            progressDialog.setMessage(getString(R.string.connecting));
            Dialog dialog = downloadDialog;
            if (dialog != null) {
                dialog.setCancelable(false);
            }
            Dialog dialog2 = downloadDialog;
            if (dialog2 != null) {
                dialog2.show();
            }
        } catch (Exception e) {
        }
    }

    // Kept apart from downloadDialog so that a password change and an archive download each
    // dismiss only their own dialog; showPasswordResult closes this one.
    public final void showProcessingDialog() {
        try {
            ProgressDialog progressDialog = new ProgressDialog(this);
            processingDialog = progressDialog;
            progressDialog.setMessage(getString(R.string.processing));
            Dialog dialog = processingDialog;
            if (dialog != null) {
                dialog.setCancelable(false);
            }
            Dialog dialog2 = processingDialog;
            if (dialog2 != null) {
                dialog2.show();
            }
        } catch (Exception e) {
        }
    }

    // Shows a single-button message from a string resource; every callback is empty, so closing it
    // has no effect.
    public final void showResourceDialog(int resId) {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
            }
        }, getString(resId), null, getString(R.string.ok)).show(getSupportFragmentManager(), "Dialog");
    }

    public final void showMessage(String message) {
        new MessageDialog(null, message, null, getString(R.string.ok)).show(getSupportFragmentManager(), "Dialog");
    }

    // Reasons 1 to 4 each pick their own message; any other reason shows a dialog with an empty
    // message.
    public final void showArchiveError(int reason) {
        try {
            String string = "";
            if (reason == 1) {
                string = getString(R.string.alert_archive_error);
            } else if (reason == 2) {
                string = getString(R.string.alert_archive_error2);
            } else if (reason == 3) {
                string = getString(R.string.alert_archive_error3);
            } else if (reason == 4) {
                string = getString(R.string.alert_archive_error4);
            }
            new MessageDialog(null, string, null, getString(R.string.ok)).show(getSupportFragmentManager(), "Dialog");
        } catch (Exception e) {
        }
    }

    // Fills the recording labels from the database. Each label falls back to "-" when no matching
    // record or address exists.
    public final void updateAddressLabels() {
        String address = "-";
        // The start time row appears only when recordingType is 1 and shows the pickup record's
        // Unix seconds in the four-digit-year format.
        if (getSettingManager().recordingType == 1) {
            binding.textViewStart.setVisibility(View.VISIBLE);
            binding.textViewStart2.setVisibility(View.VISIBLE);
            SensorRecordingInfo findRecord = getDbRepository().findRecord(trackId, data.deviceId, AddressType.PICKUP);
            binding.textViewStart2.setText(findRecord != null ? formatTime.format(new Date(findRecord.getTimestamp() * 1000L)) : "-");
        }
        ActivitySensorBinding activitySensorBinding = binding;
        // pointsForSensor 1 shows only the start address, 2 only the stop address, 3 both; any
        // other value leaves the address rows untouched.
        int addressMode = getSettingManager().pointsForSensor;
        if (addressMode == 1) {
            activitySensorBinding.textViewAddressStart.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStart2.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStart.setText(getString(R.string.address_start));
            SensorRecordingInfo findRecord = getDbRepository().findRecord(trackId, data.deviceId, AddressType.PICKUP);
            if (findRecord != null) {
                String recordAddress = findRecord.getAddress();
                if (recordAddress != null) {
                    address = recordAddress;
                }
            }
            activitySensorBinding.textViewAddressStart2.setText(address);
        } else if (addressMode == 2) {
            activitySensorBinding.textViewAddressStop.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStop2.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStop.setText(getString(R.string.address_stop));
            SensorRecordingInfo findRecord = getDbRepository().findRecord(trackId, data.deviceId, AddressType.DELIVERY);
            if (findRecord != null) {
                String recordAddress = findRecord.getAddress();
                if (recordAddress != null) {
                    address = recordAddress;
                }
            }
            activitySensorBinding.textViewAddressStop2.setText(address);
        } else if (addressMode == 3) {
            activitySensorBinding.textViewAddressStart.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStart2.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStart.setText(getString(R.string.address_start));
            SensorRecordingInfo findRecord = getDbRepository().findRecord(trackId, data.deviceId, AddressType.PICKUP);
            String startAddress;
            if (findRecord == null || (startAddress = findRecord.getAddress()) == null) {
                startAddress = "-";
            }
            activitySensorBinding.textViewAddressStart2.setText(startAddress);
            activitySensorBinding.textViewAddressStop.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStop2.setVisibility(View.VISIBLE);
            activitySensorBinding.textViewAddressStop.setText(getString(R.string.address_stop));
            SensorRecordingInfo findRecord2 = getDbRepository().findRecord(trackId, data.deviceId, AddressType.DELIVERY);
            if (findRecord2 != null) {
                String recordAddress = findRecord2.getAddress();
                if (recordAddress != null) {
                    address = recordAddress;
                }
            }
            activitySensorBinding.textViewAddressStop2.setText(address);
        }
    }

    // Resets the session to not recording after a cancel: the button turns back to Start, the
    // active type returns to PICKUP and the shared device entry is marked inactive. No end record
    // is written.
    public final void showStoppedState() {
        ActivitySensorBinding activitySensorBinding = binding;
        activitySensorBinding.buttonCancel.setVisibility(View.GONE);
        activitySensorBinding.buttonRecording.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecording.setText(getString(R.string.sensor_start));
        activitySensorBinding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Orange)));
        getDbRepository().setActiveType(trackId, data.deviceId, AddressType.PICKUP);
        Device found = null;
        List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
        if (m != null) {
            for (Device item : m) {
                if (item.deviceId == data.deviceId) {
                    found = item;
                    break;
                }
            }
        }
        if (found != null) {
            found.recordingActive = false;
        }
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        updateAddressLabels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor, menu);
        // The password action is taken as the first item of the inflated menu.
        mPasswordItem = menu.getItem(0);
        // Supported models never show the password item; the title follows the locked flag in the
        // same way as in refreshUi.
        if (InputConfig.Companion.isSupportedModel(data)) {
            MenuItem menuItem = mPasswordItem;
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        if (data.locked) {
            MenuItem menuItem2 = mPasswordItem;
            if (menuItem2 != null) {
                menuItem2.setTitle(R.string.set_password);
            }
        } else {
            MenuItem menuItem3 = mPasswordItem;
            if (menuItem3 != null) {
                menuItem3.setTitle(R.string.change_password);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.set_password) {
            // A locked device asks for a new device password directly. An unlocked one first
            // checks the app password, when one is stored, before the change dialog opens.
            if (data.locked) {
                showSetPasswordDialog();
            } else {
                PasswordManager gate = new PasswordManager(this);
                if (gate.hasPassword()) {
                    PasswordDialog.newInstance(access -> onChangePasswordAccess(this, access), gate.getPassword()).show(getSupportFragmentManager(), "Dialog");
                } else {
                    showPasswordDialog();
                }
            }
            return true;
        }
        // The Up button goes through the overridden finish(), so unsaved changes are still caught.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // A wrong app password only shows a toast; the change dialog opens only on access.
    public static final void onChangePasswordAccess(SensorActivity activity, boolean access) {
        if (access) {
            activity.showPasswordDialog();
        } else {
            Toast.makeText(activity, activity.getString(R.string.alert_password_incorrect), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showPasswordDialog() {
        new ChangePasswordDialog((password, repeated) -> onNewPasswordEntered(this, password, repeated)).show(getSupportFragmentManager(), "Dialog");
    }

    // Both entries must be at least 6 characters and equal; each failure shows a toast and stops
    // before anything is sent.
    public static final void onNewPasswordEntered(SensorActivity activity, String text, String text2) {
        Integer minLength = 6;
        if (text.length() < 6) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.alert_password_length, minLength), Toast.LENGTH_SHORT).show();
            return;
        }
        if (text2.length() < 6) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.alert_password_length, minLength), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.equals(text, text2)) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.alert_set_password_not_equal), Toast.LENGTH_SHORT).show();
            return;
        }
        // The processing dialog stays open until the password receiver gets "end" or the activity
        // is destroyed.
        activity.showProcessingDialog();
        Intent intent = new Intent(activity.getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "ble-password-change");
        intent.putExtra("address", activity.data.macAddress);
        intent.putExtra("password", text);
        activity.startService(intent);
    }

    // Always closes the processing dialog; status 0 reports success, 1 failure, and any other
    // value, such as the 2 sent from onDestroy, shows nothing.
    public final void showPasswordResult(int status) {
        try {
            Dialog dialog = processingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            processingDialog = null;
            if (status == 0) {
                showMessage(getString(R.string.password_changed));
            } else if (status == 1) {
                showMessage(getString(R.string.password_changed_error));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so the password title matches the device's
        // current locked state.
        supportInvalidateOptionsMenu();
    }

    // Saving is gated by the app password when one is stored; without one the confirmation appears
    // at once.
    public final void requestPasswordThenSave() {
        PasswordManager gate = new PasswordManager(this);
        if (gate.hasPassword()) {
            PasswordDialog.newInstance(access -> onSaveAccess(this, access), gate.getPassword()).show(getSupportFragmentManager(), "Dialog");
        } else {
            confirmSaveSettings();
        }
    }

    public static final void onSaveAccess(SensorActivity activity, boolean access) {
        if (access) {
            activity.confirmSaveSettings();
        } else {
            Toast.makeText(activity, activity.getString(R.string.alert_password_incorrect), Toast.LENGTH_SHORT).show();
        }
    }

    // The settings confirmation is also the exit point of the unsaved-changes check. No leaves
    // without saving, and Yes saves and leaves only when validation passes and the device is
    // unlocked; otherwise the screen stays open.
    public final void confirmSaveSettings() {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
                finishAllowed = true;
                SensorActivity.this.finish();
            }

            @Override
            public void onPositive() {
                if (!validateSettings()) {
                    return;
                }
                // A locked device cannot take new settings, so it shows a message and the screen
                // stays open.
                if (!data.locked) {
                    saveAlarmConfig();
                    finishAllowed = true;
                    SensorActivity.this.finish();
                } else {
                    showResourceDialog(R.string.dialog_device_is_locked);
                }
            }
        }, getString(R.string.dialog_change_settings), getString(R.string.no), getString(R.string.yes)).show(getSupportFragmentManager(), "Dialog");
    }

    // Any spinner choice only re-checks whether the save bar should be shown.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateSaveButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDownloadDialog();
        // Status 2 closes a pending processing dialog without showing a result message.
        showPasswordResult(2);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(archiveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSaveButton();
    }

    // Continues a paused session: the buttons switch to the recording state, the active type
    // becomes DELIVERY and the shared device entry is marked active, but no new start record is
    // written.
    public final void showRecordingState() {
        ActivitySensorBinding activitySensorBinding = binding;
        activitySensorBinding.buttonCancel.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecordingNew.setVisibility(View.GONE);
        activitySensorBinding.buttonRecordingContinue.setVisibility(View.GONE);
        activitySensorBinding.buttonRecording.setVisibility(View.VISIBLE);
        activitySensorBinding.buttonRecording.setText(getString(R.string.sensor_stop));
        activitySensorBinding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)));
        getDbRepository().setActiveType(trackId, data.deviceId, AddressType.DELIVERY);
        Device found = null;
        List<Device> m = MainActivity.currentStatus == null ? null : MainActivity.currentStatus.getDevices();
        if (m != null) {
            for (Device item : m) {
                if (item.deviceId == data.deviceId) {
                    found = item;
                    break;
                }
            }
        }
        if (found != null) {
            found.recordingActive = true;
        }
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        updateAddressLabels();
    }

    // A download needs an unlocked device with an active recording; each failed check shows its
    // own message and sends nothing.
    public static final void onDownloadClick(SensorActivity activity, ActivitySensorBinding sensorBinding, View view) {
        if (activity.data.locked) {
            activity.showResourceDialog(R.string.dialog_device_is_locked2);
            return;
        }
        if (!activity.data.recordingActive) {
            activity.showResourceDialog(R.string.dialog_recording_not_active);
            return;
        }
        Intent intent = new Intent(activity, StoreDataService.class);
        intent.putExtra("command", "getArchiveData");
        intent.putExtra("deviceAddress", activity.data.macAddress);
        intent.putExtra("clear", sensorBinding.checkBoxDeleteData.isChecked());
        // The archive is requested from the timestamp stored for this device and track, and the
        // checkbox decides whether the device data is cleared.
        intent.putExtra("timestampStart", activity.getPrefManager().getTimestamp(activity.data.deviceId, activity.trackId));
        activity.startService(intent);
    }

    // Builds a candidate AlarmConfig2 from the inputs and compares it field by field with the
    // device. The result both toggles the save bar and tells finish() whether there is anything to
    // save.
    public final boolean updateSaveButton() {
        AlarmConfig2 config = new AlarmConfig2();
        config.deviceId = data.deviceId;
        boolean changed = true;
        // Both temperatures share one try, so if the low value fails to parse, the high value is
        // not read either and keeps AlarmConfig2's own value.
        try {
            EditText tempLow = getInputField(0, 0);
            config.alarmTemperatureLow = Float.parseFloat(String.valueOf(tempLow != null ? tempLow.getText() : null));
            EditText tempHigh = getInputField(0, 1);
            config.alarmTemperatureHigh = Float.parseFloat(String.valueOf(tempHigh != null ? tempHigh.getText() : null));
        } catch (Exception e) {
        }
        if (data.deviceType == 1) {
            try {
                config.alarmHumidityLow = Integer.parseInt(binding.editTextHumidity1.getText().toString());
                config.alarmHumidityHigh = Integer.parseInt(binding.editTextHumidity2.getText().toString());
            } catch (Exception e2) {
            }
        }
        // Until the configuration read ends, empty fields and the interval take the device's own
        // values, so the cleared fields from refreshUi do not count as a change.
        if (!data.bleConfigReadEnded) {
            EditText tempLow = getInputField(0, 0);
            if (TextUtils.isEmpty(tempLow != null ? tempLow.getText() : null)) {
                config.alarmTemperatureLow = data.alarmTempLow;
            }
            EditText tempHigh = getInputField(0, 1);
            if (TextUtils.isEmpty(tempHigh != null ? tempHigh.getText() : null)) {
                config.alarmTemperatureHigh = data.alarmTempHigh;
            }
            if (TextUtils.isEmpty(binding.editTextHumidity1.getText())) {
                config.alarmHumidityLow = (int) data.alarmHumLow;
            }
            if (TextUtils.isEmpty(binding.editTextHumidity2.getText())) {
                config.alarmHumidityHigh = (int) data.alarmHumHigh;
            }
            config.saveInterval = data.saveInterval;
        } else {
            config.saveInterval = getSelectedIntervalMinutes();
        }
        // The name is trimmed and passed through stripDiacritics before the comparison, so adding
        // only surrounding spaces does not count as a change.
        config.name = AppUtils.stripDiacritics(StringsKt.trim(String.valueOf(binding.editTextName.getText())).toString(), true, false);
        boolean isConfigChanged = isConfigChanged(config);
        boolean minHumChanged = config.alarmHumidityLow != data.alarmHumLow;
        boolean maxHumChanged = config.alarmHumidityHigh != data.alarmHumHigh;
        boolean intervalChanged = config.saveInterval != data.saveInterval;
        boolean nameChanged = !TextUtils.equals(config.name, data.stripDeviceKey());
        // Any single difference, in the limits, the interval or the name, is enough to show the
        // save bar.
        if (!isConfigChanged && !minHumChanged && !maxHumChanged && !intervalChanged && !nameChanged) {
            changed = false;
        }
        binding.linearSave.setVisibility(!changed ? 8 : 0);
        return changed;
    }

    // The checks run in a fixed order and the first failure shows its toast and returns false. The
    // four emptiness checks apply to every device type, the humidity fields included.
    public final boolean validateSettings() {
        EditText tempLow = getInputField(0, 0);
        if (TextUtils.isEmpty(tempLow != null ? tempLow.getText() : null)) {
            Toast.makeText(this, getString(R.string.error_temperature_low_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        EditText tempHigh = getInputField(0, 1);
        if (TextUtils.isEmpty(tempHigh != null ? tempHigh.getText() : null)) {
            Toast.makeText(this, getString(R.string.error_temperature_high_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(binding.editTextHumidity1.getText())) {
            Toast.makeText(this, getString(R.string.error_humidity_low_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(binding.editTextHumidity2.getText())) {
            Toast.makeText(this, getString(R.string.error_humidity_high_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The name check runs before the numeric checks; see isNameAvailable for how matches are
        // found.
        if (!isNameAvailable(EditTextUtils.getText(binding.editTextName))) {
            Toast.makeText(this, getString(R.string.error_name_exists), Toast.LENGTH_SHORT).show();
            return false;
        }
        AlarmConfig2 config = new AlarmConfig2();
        config.deviceId = data.deviceId;
        config.saveInterval = getSelectedIntervalMinutes();
        EditText tempLow2 = getInputField(0, 0);
        if (tempLow2 != null) {
            try {
                config.alarmTemperatureLow = Float.parseFloat(tempLow2.getText().toString());
            } catch (NumberFormatException e) {
            }
        }
        EditText tempHigh2 = getInputField(0, 1);
        if (tempHigh2 != null) {
            try {
                config.alarmTemperatureHigh = Float.parseFloat(tempHigh2.getText().toString());
            } catch (NumberFormatException e2) {
            }
        }
        if (data.deviceType == 1) {
            try {
                config.alarmHumidityLow = Integer.parseInt(binding.editTextHumidity1.getText().toString());
                config.alarmHumidityHigh = Integer.parseInt(binding.editTextHumidity2.getText().toString());
            } catch (NumberFormatException e3) {
                Toast.makeText(this, getString(R.string.dialog_alarm), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // Equal bounds pass; only a low bound above the high one fails, for example low 30 with
        // high 20 shows the alarm message.
        if (!(config.alarmTemperatureLow > config.alarmTemperatureHigh) && config.alarmHumidityLow <= config.alarmHumidityHigh) {
            if (TextUtils.isEmpty(binding.editTextName.getText())) {
                Toast.makeText(this, getString(R.string.alert_name_empty), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        Toast.makeText(this, getString(R.string.dialog_alarm), Toast.LENGTH_SHORT).show();
        return false;
    }

    // Reverses the spinner mapping of refreshUi; position 2 and any unknown position fall through
    // to 60.
    public final int getSelectedIntervalMinutes() {
        int selectedItemPosition = binding.spinnerInterval.getSelectedItemPosition();
        if (selectedItemPosition == 0) {
            return 10;
        }
        if (selectedItemPosition == 1) {
            return 30;
        }
        if (selectedItemPosition == 3) {
            return 120;
        }
        if (selectedItemPosition == 4) {
            return 300;
        }
        if (selectedItemPosition == 5) {
            return 900;
        }
        if (selectedItemPosition == 6) {
            return 1800;
        }
        if (selectedItemPosition == 7) {
            return 3600;
        }
        return 60;
    }

    // true when no other stored device already uses this name
    public final boolean isNameAvailable(String name) {
        // Every stored device is checked except the one whose sensorId equals this device's id, so
        // keeping its own name is allowed.
        Iterable<InputConfig> deviceEntries = getDataDBHelper().getAllDevices();
        InputConfig found = null;
        for (InputConfig dbDevice : deviceEntries) {
            if (dbDevice.sensorId == data.deviceId) {
                continue;
            }
            String str = dbDevice.deviceName;
            // The comparison ignores case, so "Fridge" conflicts with a stored "FRIDGE".
            if (StringsKt.compareTo(str, name, true) == 0) {
                found = dbDevice;
                break;
            }
        }
        return found == null;
    }

    public final boolean isConfigChanged(AlarmConfig2 config) {
        // The humidity ints are widened to float for the comparison; the interval and the name are
        // checked separately in updateSaveButton.
        if (config.alarmTemperatureLow == data.alarmTempLow && config.alarmTemperatureHigh == data.alarmTempHigh && config.alarmHumidityLow * 1.0F == data.alarmHumLow && config.alarmHumidityHigh * 1.0F == data.alarmHumHigh) {
            return false;
        }
        return true;
    }

    // Builds the final configuration and stores it as the activity result; this only sets the
    // result, and the caller finishes the activity afterwards.
    public final void saveAlarmConfig() {
        AlarmConfig2 config = new AlarmConfig2();
        config.deviceId = data.deviceId;
        EditText tempLow = getInputField(0, 0);
        Float minTemp = StringsKt.toFloatOrNull(String.valueOf(tempLow != null ? tempLow.getText() : null));
        // Unparsable inputs fall back to -20 and 120 for temperature and, for deviceType 1 only,
        // to 0 and 100 for humidity.
        config.alarmTemperatureLow = minTemp != null ? minTemp.floatValue() : -20.0F;
        EditText tempHigh = getInputField(0, 1);
        Float maxTemp = StringsKt.toFloatOrNull(String.valueOf(tempHigh != null ? tempHigh.getText() : null));
        config.alarmTemperatureHigh = maxTemp != null ? maxTemp.floatValue() : 120.0F;
        if (data.deviceType == 1) {
            Integer minHum = StringsKt.toIntOrNull(binding.editTextHumidity1.getText().toString());
            config.alarmHumidityLow = minHum != null ? minHum.intValue() : 0;
            Integer maxHum = StringsKt.toIntOrNull(binding.editTextHumidity2.getText().toString());
            config.alarmHumidityHigh = maxHum != null ? maxHum.intValue() : 100;
        }
        config.name = AppUtils.stripDiacritics(StringsKt.trim(String.valueOf(binding.editTextName.getText())).toString(), true, false);
        config.saveInterval = getSelectedIntervalMinutes();
        config.macAddress = data.macAddress;
        Intent intent = new Intent();
        intent.putExtra("alarmConfig", Json.Default.encodeToString(AlarmConfig2.Companion.serializer(), config));
        intent.putExtra("deviceId", data.deviceId);
        // Result code 100 carries the JSON-encoded configuration under "alarmConfig" together with
        // the deviceId.
        setResult(100, intent);
    }

    // Every exit, including the Up button, comes through here. With finishAllowed set it closes
    // with the slide animation; otherwise it either closes at once when nothing changed or starts
    // the password-gated save.
    @Override
    public void finish() {
        if (finishAllowed) {
            super.finish();
            overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
            return;
        }
        // The recursive call runs only after finishAllowed is set, so it goes straight to the
        // closing branch.
        if (!updateSaveButton()) {
            finishAllowed = true;
            finish();
        } else {
            requestPasswordThenSave();
        }
    }

    // Any text change in the limit or name fields re-checks the save bar.
    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Limits the typed text so the resulting number stays within min..max. Returning null accepts
    // the change, and returning other text replaces the inserted text with it.
    public static final class NumberRangeFilter implements InputFilter {
        public static final Companion Companion = new Companion(null);
        public final double min;
        public final double max;

        public NumberRangeFilter(Integer min, Integer max) {
            // Null bounds fall back to Double.MIN_VALUE and Double.MAX_VALUE; the callers here
            // always pass both bounds.
            this.min = min != null ? min.intValue() : Double.MIN_VALUE;
            this.max = max != null ? max.intValue() : Double.MAX_VALUE;
        }

        /**
         * Works with the bounds in either order; for example isInRange(125, -40, 0) is still true.
         */
        public final boolean isInRange(double min, double max, double x) {
            return max > min ? min <= x && x <= max : max <= x && x <= min;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = "";
            try {
                String inputValue = source.subSequence(start, end).toString();
                CharSequence before = dest.subSequence(0, dstart);
                CharSequence after = dest.subSequence(dend, dest.length());
                // The candidate value is the field as it would look after the edit: text before
                // the cursor, the inserted text, and the text after the selection.
                String newValue = before + inputValue + after;
                // A lone "-" is always accepted so a negative number can be started, for example
                // typing "-" and then "4" gives -4.
                if (inputValue.compareTo("-") == 0) {
                    return "-";
                }
                // reject values with a leading zero
                if (new Regex("0\\d+.*").matches(newValue)) {
                    if (TextUtils.isEmpty(source)) {
                        result = dest.subSequence(dstart, dend);
                    }
                    return result;
                }
                // An empty or partial value such as "" throws NumberFormatException, leaving
                // result "", which for a deletion accepts it, so a field can be cleared.
                double parseDouble = Double.parseDouble(newValue);
                if (!isInRange(min, max, parseDouble)) {
                    // On a rejected deletion the removed text is returned, which keeps the field
                    // unchanged. For example, with range -40..125, typing "1", "2" and then "6"
                    // leaves "12", because 126 is out of range.
                    if (TextUtils.isEmpty(source)) {
                        result = dest.subSequence(dstart, dend);
                    }
                } else {
                    result = null;
                }
            } catch (NumberFormatException e) {
            }
            // Reaching here means the change was rejected, or the parse failed and the edit went
            // through as described above.
            return result;
        }

        public static final class Companion {
            public Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
