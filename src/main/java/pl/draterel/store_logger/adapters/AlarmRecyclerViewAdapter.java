/*
 * Shows a collection of AlarmConfig objects in a RecyclerView, one item_alarm row per alarm, each
 * handled by an AlarmRecyclerViewHolder that shares this adapter's SettingsManager and both
 * listeners. onBindViewHolder attaches the alarm to the holder and copies its stored flags into
 * the checkboxes while the holder's onChangeEnable is false, so those programmatic setChecked
 * calls are not written back or saved. The supportSMS and supportEmail flags, fixed at
 * construction, decide whether the SMS and email checkboxes appear at all.
 */
package pl.draterel.store_logger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import pl.draterel.store_logger.R;
import unnamed.AlarmConfig;
import unnamed.SettingsManager;

public class AlarmRecyclerViewAdapter extends RecyclerView.Adapter<AlarmRecyclerViewHolder> {

    private Collection<AlarmConfig> itemList;
    private SettingsManager settings;

    private boolean supportSMS;
    private boolean supportEmail;

    private AlarmRecyclerViewHolder.TTSListener ttsListener;
    private AlarmRecyclerViewHolder.SmsListener smsListener;

    public AlarmRecyclerViewAdapter(SettingsManager settings, Collection<AlarmConfig> alarms, boolean supportSMS, boolean supportEmail, AlarmRecyclerViewHolder.TTSListener ttsListener, AlarmRecyclerViewHolder.SmsListener smsListener) {
        itemList = alarms;
        this.settings = settings;
        this.supportSMS = supportSMS;
        this.supportEmail = supportEmail;
        this.ttsListener = ttsListener;
        this.smsListener = smsListener;
    }

    /**
     * Only swaps the backing collection; nothing here notifies the RecyclerView, so rows keep
     * their old content until the caller triggers a refresh.
     */
    public void setItems(Collection<AlarmConfig> alarms) {
        itemList = alarms;
    }

    @Override
    public AlarmRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, null);
        // The row is inflated without a parent, which drops its root layout params, so full-width,
        // content-height params are set explicitly.
        layoutView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new AlarmRecyclerViewHolder(layoutView, settings, ttsListener, smsListener);
    }

    @Override
    public void onBindViewHolder(AlarmRecyclerViewHolder holder, int position) {
        AlarmConfig data = getItem(position);
        holder.alarm = data;

        // setChecked below fires the holder's listeners; with the guard off, onChange returns at
        // once instead of rewriting and saving the alarm, while the enable listener still shows or
        // hides the details panel to match the stored state.
        holder.onChangeEnable = false;

        holder.checkBoxEnableAlarm.setChecked(data.enabled);
        holder.checkBoxSoundAlarm.setChecked(data.soundEnabled);
        holder.checkBoxTTSSoundAlarm.setChecked(data.ttsEnabled);

        holder.checkBoxSmsAlarm.setChecked(data.smsEnabled);
        holder.checkBoxEmailAlarm.setChecked(data.emailEnabled);
        holder.checkBoxSmsAlarm.setVisibility(supportSMS ? View.VISIBLE : View.GONE);
        holder.checkBoxEmailAlarm.setVisibility(supportEmail ? View.VISIBLE : View.GONE);

        holder.onChangeEnable = true;

        // The alarm's name is the label of the enable checkbox itself.
        holder.checkBoxEnableAlarm.setText(data.name);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private AlarmConfig getItem(int position) {
        // Copies the whole collection to an array on each call, so every lookup is linear in its
        // size and order follows the collection's iteration order; position must be below
        // getItemCount.
        return (AlarmConfig) itemList.toArray()[position];
    }

}
