/*
 * Runs the alarm settings screen: a list of alarm configs handled by the adapter, an alarm delay
 * field whose save button shows only while the text differs from the stored delay, and spoken
 * confirmation when an adapter row switches speech on. Turning speech on goes through onTTSOn,
 * which either reuses a ready engine or creates one whose onInit callback later runs the Polish
 * language check and speaks, or shows the error dialog. The engine, its last init status and the
 * checkbox that triggered it are shared fields read by these callbacks, and finish and onDestroy
 * both shut the engine down.
 */
package pl.draterel.store_logger.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ActivityBase;
import pl.draterel.store_logger.adapters.AlarmRecyclerViewAdapter;
import pl.draterel.store_logger.adapters.AlarmRecyclerViewHolder;
import pl.draterel.store_logger.dialogs.MessageDialog;
import unnamed.AlarmConfig;
import unnamed.AlarmNotifier;
import androidx.appcompat.app.AlertDialog;
import pl.draterel.store_logger.R;
import unnamed.AppUtils;
import unnamed.DialogCallback;
import unnamed.Logger;
import unnamed.SettingsManager;
import unnamed.SpacingDecoration;
import unnamed.StringIds;
import unnamed.ViewIds;

public class AlarmsActivity extends ActivityBase implements TextToSpeech.OnInitListener {
    /**
     * Null until the first speech toggle; replaced whenever a toggle finds no successfully
     * initialised engine.
     */
    public TextToSpeech tts;
    /**
     * Last status from onInit. It starts at -1, which is not TextToSpeech.SUCCESS, so the first
     * toggle always builds an engine.
     */
    public int ttsStatus = -1;
    /**
     * Set on each toggle so that showTtsErrorDialog can uncheck the row that asked for speech.
     */
    public CheckBox ttsCheckBox;
    /**
     * Non-null while an error dialog is showing. Every button of that dialog clears it, which lets
     * a later failure show the dialog again.
     */
    public MessageDialog ttsErrorDialog;
    public SettingsManager settingManager;

    /**
     * Speaks the confirmation only if the language is accepted. LANG_NOT_SUPPORTED and
     * LANG_MISSING_DATA reset ttsStatus, so the next toggle builds a new engine, and show the
     * error dialog.
     */
    public final void checkTtsLangSupport() {
        // setLanguage reports problems through its return code rather than by throwing. Only the
        // two unusable codes count as failure, so any other result, including the country or
        // variant matches, is treated as success.
        int langMissing = tts.setLanguage(new Locale("pl"));
        logTts("TTS checkTTSLangSupport " + langMissing);
        if (langMissing == TextToSpeech.LANG_NOT_SUPPORTED || langMissing == TextToSpeech.LANG_MISSING_DATA) {
            ttsStatus = -1;
            showTtsErrorDialog();
            logTts("TTS error LANG_NOT_SUPPORTED");
        } else {
            logTts("TTS play sound");
            speakText(getString(StringIds.alarm_is_on));
        }
    }

    @Override
    public void finish() {
        // The slide-out animation pair is set right after finish so that it replaces the default
        // exit transition. Closing the screen also releases the speech engine here, though the
        // field stays set until onDestroy.
        super.finish();
        AppUtils.hideKeyboard(this);
        if (tts != null) {
            tts.shutdown();
        }
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * Builds six alarm configs from the ids passed as given; this list order is exactly what the
     * adapter receives.
     */
    public final ArrayList createAlarmItems() {
        ArrayList<AlarmConfig> list = new ArrayList<>();
        list.add(new AlarmConfig(this, 0));
        list.add(new AlarmConfig(this, 1));
        list.add(new AlarmConfig(this, 7));
        list.add(new AlarmConfig(this, 3));
        list.add(new AlarmConfig(this, 4));
        list.add(new AlarmConfig(this, 8));
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        RecyclerView recyclerView = findViewById(ViewIds.recyclerViewAlarms);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int spacing = (int) getResources().getDimension(R.dimen.item_margin);
        recyclerView.addItemDecoration(new SpacingDecoration(this, spacing));

        // Telephony support is checked once here and handed to the adapter.
        boolean hasTelephony = AppUtils.hasTelephony(this);
        AlarmRecyclerViewAdapter adapter = new AlarmRecyclerViewAdapter(
            settingManager,
            createAlarmItems(),
            hasTelephony,
            true,
            new AlarmRecyclerViewHolder.TTSListener() {
                @Override
                public void showEmailConfig() {
                    // Shown when a row needs email settings. Only the positive button acts: it
                    // opens SettingsActivity with "showEmail" set to true, using the same slide-in
                    // pair as the receivers screen.
                    new MessageDialog(
                        new DialogCallback() {
                            @Override
                            public void onNegative() {
                            }

                            @Override
                            public void onNeutral() {
                            }

                            @Override
                            public void onPositive() {
                                Intent intent = new Intent(AlarmsActivity.this, SettingsActivity.class);
                                intent.putExtra("showEmail", true);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                            }
                        },
                            AlarmsActivity.this.getString(StringIds.alert_fill_email_config),
                            AlarmsActivity.this.getString(StringIds.cancel),
                            AlarmsActivity.this.getString(StringIds.go_to_settings)
                        )
                        .show(AlarmsActivity.this.getSupportFragmentManager(), "Dialog");
                }

                @Override
                public void onTTSOn(CheckBox checkBox) {
                    // Stored before any asynchronous work so that a later onInit failure can
                    // uncheck this box.
                    ttsCheckBox = checkBox;
                    // A successfully initialised engine is reused, and only the language is
                    // checked again. Otherwise any failed or still-initialising engine is shut
                    // down and a new one is built with this activity as its OnInitListener, so the
                    // rest of the work happens in onInit.
                    if (tts != null && ttsStatus == TextToSpeech.SUCCESS) {
                        checkTtsLangSupport();
                    } else {
                        if (tts != null) {
                            logTts("TTS shutdown");
                            tts.shutdown();
                            tts = null;
                        }
                        logTts("TTS create instance");
                        tts = new TextToSpeech(AlarmsActivity.this, AlarmsActivity.this);
                    }
                }
            },
            new AlarmRecyclerViewHolder.SmsListener() {
                @Override
                public void onSmsPermissionMissing() {
                    showSmsPermissionDialog();
                }
            });
        recyclerView.setAdapter(adapter);

        final Button alarmDelaySave = findViewById(ViewIds.buttonAlarmDelaySave);
        final TextInputEditText editText = findViewById(ViewIds.editTextAlarmDelay);
        // The stored delay is read once, and the watcher below compares edits against this value.
        final int delay = AlarmNotifier.getDelay(this);
        editText.setText("" + delay);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty field counts as 0, so clearing it shows the save button unless the
                    // stored delay is 0. Text that parseInt rejects, such as "99999999999", which
                    // overflows int, lands in the catch and restores the stored delay. That
                    // setText fires this watcher again, and the second pass sees an equal value
                    // and hides the button.
                    int value = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
                    if (value != delay) {
                        alarmDelaySave.setVisibility(View.VISIBLE);
                    } else {
                        alarmDelaySave.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    editText.setText("" + delay);
                    alarmDelaySave.setVisibility(View.GONE);
                }
            }
        });
        alarmDelaySave.setOnClickListener(view -> saveAlarmDelay(editText, alarmDelaySave, view));

        ((Button) findViewById(ViewIds.buttonAddPerson)).setOnClickListener(this::openReceivers);
    }

    public final void saveAlarmDelay(TextInputEditText delayField, Button saveButton, View view) {
        try {
            // Accepts 0 to 300 inclusive. For example, "301" or "-5" shows a toast and leaves the
            // button visible, while text that parseInt rejects is dropped silently with no
            // feedback.
            int newValue = Integer.parseInt(delayField.getText().toString());
            if (newValue >= 0 && newValue <= 300) {
                AlarmNotifier.setDelay(this, newValue);
                saveButton.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), getString(StringIds.incorrect_value), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public final void openReceivers(View view) {
        // Uses the same slide-in animation pair as the email prompt.
        startActivity(new Intent(getApplicationContext(), ReciversActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public final void openAppSettings(DialogInterface dialogInterface, int i) {
        // Opens this app's system details page, addressed by a "package:" URI built from the
        // package name. It serves as the positive button of the SMS permission dialog.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), (String) null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void logTts(String message) {
        Logger.debug("[BLEServer] " + message);
    }

    @Override
    public void onInit(int status) {
        // The status is saved before branching so that onTTSOn reuses the engine only after a
        // successful init. After a failure it stays non-SUCCESS, and the next toggle creates a
        // fresh engine.
        ttsStatus = status;
        logTts("TTS init " + ttsStatus);
        if (ttsStatus == TextToSpeech.SUCCESS) {
            checkTtsLangSupport();
        } else {
            logTts("TTS init error");
            showTtsErrorDialog();
        }
    }

    public final void speakText(String text) {
        // Stream volume is raised first if it is too quiet. QUEUE_FLUSH drops any phrase still
        // queued or speaking, so repeated toggles do not stack confirmations. The "volume"
        // parameter of 1 asks the engine for the top of its 0 to 1 utterance volume range.
        ensureMinimumVolume();
        HashMap<String, String> params = new HashMap<>();
        params.put("volume", "1");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    public final void ensureMinimumVolume() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        // The floor is 70% of the maximum, truncated. For example, a maximum of 15 gives 10.5,
        // truncated to 10: a current level of 9 is raised to 10, while 12 is left alone. Volume is
        // only ever raised, and flags 0 set it without showing volume UI.
        int maxVolume = audioManager.getStreamMaxVolume(3);
        int minVolume = (int) ((double) maxVolume * 0.7);
        if (audioManager.getStreamVolume(3) < minVolume) {
            audioManager.setStreamVolume(3, minVolume, 0);
        }
    }

    public final void showSmsPermissionDialog() {
        String restrictedPermissionText = "";
        // The restricted-permission note is added only on TIRAMISU and later. Earlier versions end
        // the message with two bare line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            restrictedPermissionText = getString(StringIds.restricted_permission);
        }

        String message = getString(StringIds.alert_sms_permission) + "<br><br>" + restrictedPermissionText;
        Spanned spannedMessage = Html.fromHtml(message, 0);

        // The dialog appears only when the device has telephony and SEND_SMS is not granted;
        // otherwise the call does nothing. The message view is looked up after show() because the
        // dialog's views exist only then, and LinkMovementMethod makes links in the HTML text
        // tappable.
        if (AppUtils.hasTelephony(this) && !AppUtils.hasPermission(this, "android.permission.SEND_SMS")) {
            TextView messageView = (TextView) new AlertDialog.Builder(this)
                .setMessage(spannedMessage)
                .setNegativeButton(getString(StringIds.cancel), (dialogInterface, i) -> {})
                .setPositiveButton(getString(StringIds.go_to_settings),
                    (dialogInterface, i) -> openAppSettings(dialogInterface, i))
                .show()
                .findViewById(android.R.id.message);

            if (messageView != null) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public final void showTtsErrorDialog() {
        // Prevents a second error dialog from stacking on top of one already showing.
        if (ttsErrorDialog != null) {
            return;
        }
        // Unchecks the row that requested speech so the toggle reflects that speech is
        // unavailable.
        ttsCheckBox.setChecked(false);
        ttsErrorDialog = new MessageDialog(
            new DialogCallback() {
                @Override
                public void onNegative() {
                    // Opens the system text-to-speech settings in a new task.
                    ttsErrorDialog = null;
                    Intent intent = new Intent();
                    intent.setAction("com.android.settings.TTS_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onNeutral() {
                    ttsErrorDialog = null;
                }

                @Override
                public void onPositive() {
                    // Opens the store listing for a speech engine so the user can install it.
                    ttsErrorDialog = null;
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
                    startActivity(intent);
                }
            },
            getString(StringIds.tts_error),
            getString(StringIds.cancel),
            getString(StringIds.download),
            getString(StringIds.check)
        );
        ttsErrorDialog.show(getSupportFragmentManager(), "Dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item with this fixed id closes the screen through the overridden finish, so the
        // slide-out animation and engine shutdown apply.
        if (itemId == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
