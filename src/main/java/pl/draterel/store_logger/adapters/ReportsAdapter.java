/*
 * Binds a raw List of DeviceReport objects to ListView rows using the view-holder pattern: getView
 * inflates item_report only when no recycled row is supplied, wires both image buttons once, and
 * on every bind sets the texts and re-tags the buttons with the current item so the shared
 * handlers pass that item to ReportActionListener. The delete flag, fixed at construction, decides
 * whether the remove button is hidden.
 */
package pl.draterel.store_logger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import pl.draterel.store_logger.R;
import unnamed.DeviceReport;

/**
 * Rows of DeviceReport items: name and device id, a remove button and a create-report button.
 */
public class ReportsAdapter extends BaseAdapter {

    /**
     * Untyped and public; getView casts each element to DeviceReport, so any other element type
     * fails at bind, and getCount needs the list non-null although getItem checks for null.
     */
    public List reports;

    private ReportActionListener listener;
    private boolean delete;

    /**
     * onReportClick is wired to the remove button and onReportLongClick to the create button; both
     * fire on a plain click, and no long press is bound in getView.
     */
    public interface ReportActionListener<T> {

        /**
         * Handles Remove Report item
         */
        void onReportClick(T report);

        /**
         * Handles Create Report Item
         */
        void onReportLongClick(T report);
    }

    public ReportsAdapter(List data, boolean delete, ReportActionListener listener) {
        reports = data;

        this.delete = delete;

        this.listener = listener;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int i) {
        if (reports == null) {
            return null;
        }

        return reports.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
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

        if (rowView == null) {
            // Passing the parent with attach set to false keeps the row root's layout params
            // without adding it to the list.
            rowView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.item_report, parent, false);

            // configure view holder
            holder = new ViewHolder();
            holder.textViewReportName = (TextView) rowView.findViewById(R.id.textViewReportName);
            holder.textViewReportName2 = (TextView) rowView.findViewById(R.id.textViewReportName2);

            holder.textViewReportDetail = (TextView) rowView.findViewById(R.id.textViewReportDetail);

            holder.buttonRemoveReport = (ImageButton) rowView.findViewById(R.id.buttonRemoveReport);
            holder.buttonCreateReport = (ImageButton) rowView.findViewById(R.id.buttonCreateReport);

            // These handlers are attached once per created row and hold no item; they read it from
            // the button tag at click time.
            holder.buttonCreateReport.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReportLongClick(v.getTag());
                }
            });

            holder.buttonRemoveReport.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReportClick(v.getTag());
                }
            });

            rowView.setTag(holder);
        } else {
            // A recycled row reuses the holder stored on it, skipping the lookups and listener
            // setup.
            holder = (ViewHolder) convertView.getTag();

        }

        DeviceReport item = (DeviceReport) getItem(position);

        holder.textViewReportName.setText(item.name);
        holder.textViewReportName2.setText("ID: " + item.deviceId);
        // The detail line is hidden on every row.
        holder.textViewReportDetail.setVisibility(View.GONE);

        // Tags are set on every bind so the click listeners receive the item currently shown.
        holder.buttonRemoveReport.setTag(item);
        holder.buttonCreateReport.setTag(item);

        // When deletion is off, the remove button is hidden for every row.
        if (!delete) {
            holder.buttonRemoveReport.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
