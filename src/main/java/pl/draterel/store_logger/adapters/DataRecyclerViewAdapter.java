/*
 * Shows LBData readings as tiles, sizing each with the width and height given to setItems and
 * colouring it by the data's alarm state. Binding stores the position as a tag on the tile and on
 * its select button; DataRecyclerViewHolder forwards button presses back to this adapter as its
 * OnDataClickListener, which turns the tag into an item and hands it to the OnDataSelectListener.
 * Placeholder and empty entries get a neutral look with no name, alarm strips or lock icon.
 */
package pl.draterel.store_logger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBData;

public class DataRecyclerViewAdapter extends RecyclerView.Adapter<DataRecyclerViewHolder> implements OnDataClickListener {

    public Collection<LBData> itemList;
    private Context context;

    /**
     * Tile size in pixels for TableRow.LayoutParams; both stay 0 until the three-argument setItems
     * is used, giving zero-sized tiles.
     */
    private int width = 0;
    private int height = 0;

    private OnDataSelectListener dataSelectListener;

    public DataRecyclerViewAdapter(Context context, OnDataSelectListener listener, Collection<LBData> data) {
        this.context = context;
        itemList = data;

        dataSelectListener = listener;
    }

    public void setItems(Collection<LBData> data) {
        itemList = data;
    }

    public void setItems(Collection<LBData> data, int width, int height) {
        itemList = data;

        this.width = width;
        this.height = height;
    }

    @Override
    public DataRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_data, null);

        return new DataRecyclerViewHolder(layoutView, this);
    }

    @Override
    public void onBindViewHolder(DataRecyclerViewHolder holder, int position) {
        LBData data = getItem(position);

        // Params are rebuilt on every bind, so a size passed to setItems takes effect as rows are
        // rebound.
        TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);

        holder.container.setLayoutParams(params);

        setDisplayData(holder, data, position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private LBData getItem(int position) {
        return (LBData) itemList.toArray()[position];
    }

    /**
     * Handles Binding Data
     */
    private void setDisplayData(DataRecyclerViewHolder viewHolder, LBData data, int position) {
        // Holders are reused, so the position tags read by onDataClick must be refreshed on each
        // bind.
        viewHolder.container.setTag(position);
        viewHolder.buttonSelect.setTag(position);

        if (!data.placeholder && !data.empty) {
            viewHolder.imageViewWaiting.setVisibility(View.INVISIBLE);
            viewHolder.textViewName.setVisibility(View.VISIBLE);

            // Backgrounds are reset to status_1 first because a recycled holder may still carry
            // the alarm or battery colours of its previous item.
            viewHolder.container.setBackgroundResource(R.drawable.shape_status_1);

            viewHolder.relativeAlarm2.setBackgroundResource(R.color.status_1);
            viewHolder.relativeAlarm3.setBackgroundResource(R.color.status_1);

            viewHolder.textViewName.setText(LBData.getName(data.moduleType, data.name));

            // Both strips start hidden and are shown below only for a battery alarm or a timeout.
            viewHolder.relativeAlarm2.setVisibility(View.GONE);
            viewHolder.relativeAlarm3.setVisibility(View.GONE);

            // Device names containing "533" check four temperature entries and two door entries,
            // counting an alarm only when its channel is enabled; the inner break leaves just the
            // current loop, but the door loop cannot clear a status already set.
            if (data.deviceName.contains("533")) {
                boolean alarmStatus = false;

                for (int i = 0; i < 4; i++) {
                    if (data.temperatureEnable[i] && (data.alarmTHigh[i] || data.alarmTLow[i])) {
                        alarmStatus = true;
                        break;
                    }
                }

                for (int i = 0; i < 2; i++) {
                    if (data.doorEnable[i] && data.alarmDoorOpenLong[i]) {
                        alarmStatus = true;
                        break;
                    }
                }

                if (alarmStatus) {
                    viewHolder.container.setBackgroundResource(R.drawable.shape_status_2);
                    viewHolder.relativeAlarm2.setBackgroundResource(R.color.status_2);
                    viewHolder.relativeAlarm3.setBackgroundResource(R.color.status_2);
                }
            } else {
                // Other devices look only at index 0 of the temperature and door arrays plus the
                // two humidity flags, with no enable check.
                if (data.alarmTHigh[0] || data.alarmTLow[0] || data.alarmHLow || data.alarmHHigh || data.alarmDoorOpenLong[0]) {
                    viewHolder.container.setBackgroundResource(R.drawable.shape_status_2);
                    viewHolder.relativeAlarm2.setBackgroundResource(R.color.status_2);
                    viewHolder.relativeAlarm3.setBackgroundResource(R.color.status_2);
                }
            }

            // A battery alarm recolours strip 3 to status_3, overriding the status_2 colour set
            // above.
            if (data.alarmBattery) {
                viewHolder.relativeAlarm3.setBackgroundResource(R.color.status_3);
                viewHolder.relativeAlarm3.setVisibility(View.VISIBLE);
            }

            // The current time is taken in seconds, so data.timestamp is read as seconds and the
            // age is scaled to milliseconds, while wakeUp is added as milliseconds. Example:
            // wakeUp 300000 gives nextCall 660000; a reading 700 s old has age 700000, which is at
            // least 660000, so the timeout strip shows.
            long currentTime = System.currentTimeMillis() / 1000;
            long timout = (int) (currentTime - data.timestamp) * 1000L;

            int nextCall = (2 * data.wakeUp) + 60000;

            if (data.isTimeout || (timout >= nextCall)) {
                viewHolder.relativeAlarm2.setBackgroundResource(R.color.status_4);
                viewHolder.relativeAlarm2.setVisibility(View.VISIBLE);
            }

            // Set in both branches because a reused holder may still show the lock from a previous
            // item.
            if (data.isLocked == true) {
                viewHolder.imageViewLock.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewLock.setVisibility(View.GONE);
            }
        } else {
            // Empty entries show status_0 with the waiting image; placeholders that are not empty
            // show status_5 without it.
            if (data.empty) {
                viewHolder.container.setBackgroundResource(R.drawable.shape_status_0);
                viewHolder.imageViewWaiting.setVisibility(View.VISIBLE);
            } else {
                viewHolder.container.setBackgroundResource(R.drawable.shape_status_5);
                viewHolder.imageViewWaiting.setVisibility(View.INVISIBLE);
            }

            viewHolder.textViewName.setVisibility(View.INVISIBLE);

            viewHolder.relativeAlarm2.setVisibility(View.GONE);
            viewHolder.relativeAlarm3.setVisibility(View.GONE);

            viewHolder.imageViewLock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataClick(View view) {
        // The tag is the position stored in setDisplayData and indexes the current itemList;
        // dataSelectListener must be non-null.
        Object object = view.getTag();

        if (object != null) {
            int position = (int) object;

            dataSelectListener.onDataSelect(getItem(position));
        }
    }

    @Override
    public void onDataSettingsClick(View view) {

    }
}
