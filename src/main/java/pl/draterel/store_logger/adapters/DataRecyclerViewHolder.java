/*
 * Holds the views of one data tile and forwards presses of its select button to the
 * OnDataClickListener it was built with, the DataRecyclerViewAdapter that creates it. The pressed
 * button itself is passed on, so the listener reads the position tag the adapter put on it at bind
 * time. relativeAlarm2 and relativeAlarm3 are the status strips the adapter colours and shows.
 */
package pl.draterel.store_logger.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.draterel.store_logger.R;

public class DataRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set once in the constructor and called on every press, so it must be non-null.
     */
    public OnDataClickListener dataClickListener;

    public View container;
    public View relativeAlarm2;
    public View relativeAlarm3;

    public TextView textViewName;
    public ImageView imageViewWaiting;
    public ImageView imageViewLock;

    public Button buttonSelect;

    public DataRecyclerViewHolder(View itemView, OnDataClickListener clickListener) {
        super(itemView);

        dataClickListener = clickListener;

        container = itemView;
        relativeAlarm2 = itemView.findViewById(R.id.relativeAlarm2);
        relativeAlarm3 = itemView.findViewById(R.id.relativeAlarm3);

        textViewName = (TextView) itemView.findViewById(R.id.textViewName);
        imageViewWaiting = (ImageView) itemView.findViewById(R.id.imageViewWaiting);
        imageViewLock = (ImageView) itemView.findViewById(R.id.imageViewLock);

        // Only the button gets a click handler; the container also carries a position tag but
        // nothing here listens on it.
        buttonSelect = (Button) itemView.findViewById(R.id.buttonSelect);

        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataClickListener.onDataClick(view);
            }
        });
    }
}
