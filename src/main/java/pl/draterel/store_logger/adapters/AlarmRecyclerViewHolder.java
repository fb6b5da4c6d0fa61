/*
 * Holds the widgets of one alarm row and turns checkbox changes into edits of the bound
 * AlarmConfig, which is then saved. Every checkbox listener funnels into onChange, which reads all
 * checkbox states back into the alarm, clears every option when the alarm is disabled, and refuses
 * email alerts until the SettingsManager email fields are filled. The adapter sets alarm before
 * binding and lowers onChangeEnable while it pushes stored values in. The TTS and SMS callbacks
 * run only for direct user presses, not for programmatic checks.
 */
package pl.draterel.store_logger.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import pl.draterel.store_logger.R;
import unnamed.AlarmConfig;
import unnamed.SettingsManager;

public class AlarmRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Assigned by the adapter on each bind; onChange writes into it, so it must be set before any
     * checkbox changes while onChangeEnable is true.
     */
    public AlarmConfig alarm;

    /**
     * While false, onChange does nothing, letting the adapter set checkbox states without saving.
     */
    public boolean onChangeEnable = true;

    public View container;

    public CheckBox checkBoxEnableAlarm;
    public LinearLayout linearLayoutDetails;

    public CheckBox checkBoxSoundAlarm;
    public CheckBox checkBoxTTSSoundAlarm;

    public CheckBox checkBoxSmsAlarm;
    public CheckBox checkBoxEmailAlarm;

    private TTSListener ttsListener;
    private SettingsManager settings;

    // TEXT TO SPEECH LISTENER -----------------------------------------------------------------------------------------------------------------------------------
    public interface TTSListener {

        /**
         * Handles TTS Sound Alarm active
         */
        void onTTSOn(CheckBox view);

        /**
         * Handles Show Email Config View
         */
        void showEmailConfig();
    }

    public interface SmsListener {
        void onSmsPermissionMissing();
    }

    public AlarmRecyclerViewHolder(View itemView, SettingsManager settings, TTSListener ttsListener, SmsListener smsListener) {
        super(itemView);

        container = itemView;
        checkBoxEnableAlarm = (CheckBox) itemView.findViewById(R.id.checkBoxEnableAlarm);
        linearLayoutDetails = (LinearLayout) itemView.findViewById(R.id.linearLayoutDetails);

        checkBoxSoundAlarm = (CheckBox) itemView.findViewById(R.id.checkBoxSoundAlarm);
        checkBoxTTSSoundAlarm = (CheckBox) itemView.findViewById(R.id.checkBoxTTSSoundAlarm);

        checkBoxSmsAlarm = (CheckBox) itemView.findViewById(R.id.checkBoxSmsAlarm);
        checkBoxEmailAlarm = (CheckBox) itemView.findViewById(R.id.checkBoxEmailAlarm);

        this.ttsListener = ttsListener;
        this.settings = settings;

        checkBoxEnableAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Visibility follows the box even when onChangeEnable is false, so the details panel
            // matches the bound alarm after binding.
            if (isChecked) {
                linearLayoutDetails.setVisibility(View.VISIBLE);
            } else {
                linearLayoutDetails.setVisibility(View.GONE);
            }

            onChange(checkBoxEnableAlarm);
        });

        checkBoxSoundAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> onChange(checkBoxSoundAlarm));

        checkBoxTTSSoundAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onChange(checkBoxTTSSoundAlarm);
            // isPressed separates a user tap from setChecked calls made during binding or by
            // onChange, so onTTSOn fires only when the user ticks the box.
            if (isChecked && buttonView.isPressed()) {
                if (ttsListener != null) {
                    ttsListener.onTTSOn(checkBoxTTSSoundAlarm);
                }
            }
        });

        checkBoxSmsAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onChange(checkBoxSmsAlarm);
            // smsListener is the constructor argument captured by the lambda, not a field; as with
            // TTS, only a user tap that ticks the box calls it.
            if (isChecked && buttonView.isPressed() && smsListener != null) {
                smsListener.onSmsPermissionMissing();
            }
        });
        checkBoxEmailAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> onChange(checkBoxEmailAlarm));
    }

    /**
     * Handles Changes on Options
     */
    public void onChange(View view) {
        if (onChangeEnable == false) {
            return;
        }

        // The enable box is the master switch: when it is off, every other option is forced off
        // regardless of its box.
        alarm.enabled = checkBoxEnableAlarm.isChecked();

        if (alarm.enabled == false) {
            alarm.soundEnabled = false;

            alarm.smsEnabled = false;
            alarm.emailEnabled = false;

            alarm.ttsEnabled = false;

            // Each setChecked(false) that actually changes a box fires its listener and re-enters
            // onChange, which again finds enabled false, clears the same flags and saves; the
            // nesting ends because the boxes are then already unchecked.
            checkBoxSoundAlarm.setChecked(false);
            checkBoxSmsAlarm.setChecked(false);
            checkBoxEmailAlarm.setChecked(false);

            checkBoxTTSSoundAlarm.setChecked(false);
        } else {
            alarm.soundEnabled = checkBoxSoundAlarm.isChecked();

            alarm.smsEnabled = checkBoxSmsAlarm.isChecked();
            alarm.emailEnabled = checkBoxEmailAlarm.isChecked();

            alarm.ttsEnabled = checkBoxTTSSoundAlarm.isChecked();
        }

        // Checked only when the email box is the one that changed: if any of server, port, user or
        // password is empty, the tick is undone and the listener is asked to show the email
        // settings, so emailEnabled stays false until all four are filled.
        if (view == checkBoxEmailAlarm) {
            if (TextUtils.isEmpty(settings.emailServer) || TextUtils.isEmpty(settings.emailPort) || TextUtils.isEmpty(settings.emailUser) || TextUtils.isEmpty(settings.emailPassword)) {
                alarm.emailEnabled = false;
                checkBoxEmailAlarm.setChecked(alarm.emailEnabled);
                if (ttsListener != null) {
                    ttsListener.showEmailConfig();
                }
            }
        }

        // Saves after every accepted change, even when no flag actually differs.
        alarm.save();
    }
}
