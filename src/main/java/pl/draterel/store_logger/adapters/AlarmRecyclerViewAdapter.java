package pl.draterel.store_logger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.Alarm;

public class AlarmRecyclerViewAdapter extends RecyclerView.Adapter<AlarmRecyclerViewHolder> {

    private Collection<Alarm> itemList;
    private Context context;

    private boolean supportSMS;
    private boolean supportEmail;

    private AlarmRecyclerViewHolder.TTSListener ttsListener;

    public AlarmRecyclerViewAdapter(Context context, Collection<Alarm> alarms, boolean supportSMS, boolean supportEmail, AlarmRecyclerViewHolder.TTSListener ttsListener) {
        itemList = alarms;
        this.context = context;
        this.supportSMS = supportSMS;
        this.supportEmail = supportEmail;
        this.ttsListener = ttsListener;
    }

    /**
     * Does not notify the adapter; the caller must request a refresh after replacing the list.
     */
    public void setItems(Collection<Alarm> alarms) {
        itemList = alarms;
    }

    @Override
    public AlarmRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, null);
        layoutView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new AlarmRecyclerViewHolder(layoutView, ttsListener);
    }

    @Override
    public void onBindViewHolder(AlarmRecyclerViewHolder holder, int position) {
        Alarm data = getItem(position);
        holder.alarm = data;

        // Listeners stay muted while the boxes are set from the model. Otherwise each setChecked
        // would run onChange, write half-bound values back into the alarm and save it in the
        // middle of the bind.
        holder.onChangeEnable = false;

        holder.checkBoxEnableAlarm.setChecked(data.enabled);
        holder.checkBoxSoundAlarm.setChecked(data.soundEnabled);
        holder.checkBoxTTSSoundAlarm.setChecked(data.ttsEnabled);

        holder.checkBoxSmsAlarm.setChecked(data.smsEnabled);
        holder.checkBoxEmailAlarm.setChecked(data.emailEnabled);

        // setText fires no checked-change listener, so the name can be set after the guard is back
        // on.
        holder.onChangeEnable = true;

        holder.checkBoxEnableAlarm.setText(data.name);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private Alarm getItem(int position) {
        // toArray builds a new array on every call, so each lookup costs O(n). The position
        // follows the collection's iteration order.
        return (Alarm) itemList.toArray()[position];
    }

}
