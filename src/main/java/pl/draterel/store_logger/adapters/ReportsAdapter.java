package pl.draterel.store_logger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.DataDBHelper;
import pl.draterel.store_logger.model.LBReport;
import pl.draterel.store_logger.model.LBTrack;

/**
 * T is expected to be LBReport or LBTrack. Any item whose class is not exactly LBReport is cast to
 * LBTrack.
 */
public class ReportsAdapter<T> extends BaseAdapter {

    /**
     * One formatter is shared by all rows. It is used only inside getView.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ArrayList<T> dataset;
    public ArrayList<T> selectedReports = new ArrayList<>();

    private ReportListener listener;
    private boolean delete;

    private LBTrack track;

    public interface ReportListener<T> {

        /**
         * Handles Remove Report item
         */
        void removeReport(T item);

        /**
         * Handles Create Report Item
         */
        void createReport(T item);
    }

    public ReportsAdapter(ArrayList<T> data, boolean delete, LBTrack selectedTrack, ReportListener listener) {
        dataset = data;

        this.delete = delete;
        track = selectedTrack;

        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dataset.size();
    }

    @Override
    public T getItem(int i) {
        if (dataset == null) {
            return null;
        }

        return dataset.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class ViewHolder {
        TextView textViewReportName;
        TextView textViewReportName2;
        TextView textViewReportDetail;
        ImageButton buttonRemoveReport;
        ImageButton buttonCreateReport;
    }

    /**
     * Handles bind view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View rowView = convertView;

        // Button listeners are set once per new row and read the item from the button's tag. They
        // therefore follow the row through recycling, since the tag is updated on every bind.
        if (rowView == null) {
            rowView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.item_report, parent, false);

            // configure view holder
            holder = new ViewHolder();
            holder.textViewReportName = (TextView) rowView.findViewById(R.id.textViewReportName);
            holder.textViewReportName2 = (TextView) rowView.findViewById(R.id.textViewReportName2);

            holder.textViewReportDetail = (TextView) rowView.findViewById(R.id.textViewReportDetail);

            holder.buttonRemoveReport = (ImageButton) rowView.findViewById(R.id.buttonRemoveReport);
            holder.buttonCreateReport = (ImageButton) rowView.findViewById(R.id.buttonCreateReport);

            holder.buttonCreateReport.setOnClickListener(v -> {
                if (listener != null) {
                    listener.createReport(v.getTag());
                }
            });

            holder.buttonRemoveReport.setOnClickListener(v -> {
                if (listener != null) {
                    listener.removeReport(v.getTag());
                }
            });

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        T item = getItem(position);

        // Exact class comparison, so a subclass of LBReport takes the track branch.
        if (item.getClass() == LBReport.class) {
            holder.textViewReportName.setText(((LBReport) item).name);
            holder.textViewReportName2.setText("ID: " + ((LBReport) item).deviceId);

            if (((LBReport) item).deviceTypeName.contains("533")) {
                holder.textViewReportDetail.setVisibility(View.GONE);
            } else {
                holder.textViewReportDetail.setVisibility(View.GONE);
            }
        } else {
            LBTrack track = (LBTrack) item;

            holder.textViewReportName.setText(track.userCarId + " / " + track.userTrackId);
            holder.textViewReportName2.setText("Id: " + track.id);

            // Equal start and end means the track is still open. The remove button is hidden and
            // the end shows the in-progress text.
            if (track.timestampStart == track.timestampEnd) {
                holder.buttonRemoveReport.setVisibility(View.INVISIBLE);
                // Timestamps are seconds, scaled to ms for Date. Distance is metres shown as km,
                // e.g. 12500 becomes "12.50km".
                holder.textViewReportDetail.setText(String.format("%s: %s\n%s: %s\n%s %.02fkm",
                        rowView.getContext().getString(R.string.from), simpleDateFormat.format(new Date(track.timestampStart * 1000L)),
                        rowView.getContext().getString(R.string.to), rowView.getContext().getString(R.string.in_progress).toLowerCase(),
                        rowView.getContext().getString(R.string.distance), ((float) track.gpsDistance) / 1000f));
            } else {
                holder.buttonRemoveReport.setVisibility(View.VISIBLE);
                holder.textViewReportDetail.setText(String.format("%s: %s\n%s: %s\n%s %.02fkm",
                        rowView.getContext().getString(R.string.from), simpleDateFormat.format(new Date(track.timestampStart * 1000L)),
                        rowView.getContext().getString(R.string.to), simpleDateFormat.format(new Date(track.timestampEnd * 1000L)),
                        rowView.getContext().getString(R.string.distance), ((float) track.gpsDistance) / 1000f));
            }

            // A zero width collapses the create button for tracks. The LBReport branch does not
            // restore width or visibility, so a row recycled from a track keeps the button hidden.
            ViewGroup.LayoutParams layoutParams = holder.buttonCreateReport.getLayoutParams();
            layoutParams.width = 0;
            holder.buttonCreateReport.setLayoutParams(layoutParams);
            holder.buttonCreateReport.setVisibility(View.INVISIBLE);
        }

        // Tags are set after both branches so the click listeners receive the item currently
        // shown.
        holder.buttonRemoveReport.setTag(item);
        holder.buttonCreateReport.setTag(item);

        // When deletion is off, this overrides the visibility chosen in the track branch for every
        // row.
        if (!delete) {
            holder.buttonRemoveReport.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * With a track, counts the device's data from track start to track end. For an open track,
     * track.timestamp is the upper bound instead. A new DB helper is opened and closed on each
     * call.
     */
    private int getDataCount(Context context, LBReport data) {
        int count = 0;

        DataDBHelper db = new DataDBHelper(context);

        if (track != null) {
            count = db.getDataSize(data.deviceId, track.timestampStart, track.timestampStart != track.timestampEnd ? track.timestampEnd : track.timestamp);
        } else {
            count = db.getDataSize(data.name, 0, 1);
        }

        db.close();

        return count;
    }
}
