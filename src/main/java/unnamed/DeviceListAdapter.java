/*
 * Binds InputConfig entries into an item layout that shows a name, serial and model text, and two
 * buttons. Each button passes the clicked row's item to one of the two callbacks given to the
 * constructor. The adapter owns one mutable list, which submitList refills in place after a
 * DiffUtil pass and then turns into granular change notifications. Holders look up their item by
 * binding position at click time, so a click acts on the current list contents.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import pl.draterel.store_logger.R;

/**
 * Shows InputConfig rows. The list is replaced only through submitList, which diffs the old
 * contents against the new ones before swapping.
 */
public final class DeviceListAdapter extends RecyclerView.Adapter {
    public final Function1 onDeviceAction;
    public final Function1 onRemoveAction;
    /**
     * The backing list; submitList clears and refills this same instance and does not replace the
     * reference.
     */
    public List devices;

    public DeviceListAdapter(Function1 onDeviceAction, Function1 onRemoveAction) {
        Intrinsics.checkNotNullParameter(onDeviceAction, "onDeviceAction");
        Intrinsics.checkNotNullParameter(onRemoveAction, "onRemoveAction");
        this.onDeviceAction = onDeviceAction;
        this.onRemoveAction = onRemoveAction;
        this.devices = new ArrayList();
    }

    public final InputConfig getItem(int position) {
        // getOrNull returns null for any position outside 0..size-1, such as
        // RecyclerView.NO_POSITION (-1) for a holder that is no longer bound, so callbacks and
        // bind can receive null.
        return (InputConfig) CollectionsKt.getOrNull(this.devices, position);
    }

    public void bindItem(DeviceViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        viewHolder.bind(getItem(position));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device2, parent, false);
        Intrinsics.checkNotNullExpressionValue(v, "inflate(...)");
        return new DeviceViewHolder(v);
    }

    public final void submitList(List newList) {
        // calculateDiff runs synchronously over the old contents, so it must come before the clear
        // below, which would otherwise leave it comparing against an empty list; a null newList is
        // diffed as an empty list.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(this.devices, newList != null ? newList : CollectionsKt.emptyList()));
        Intrinsics.checkNotNullExpressionValue(diff, "calculateDiff(...)");
        this.devices.clear();
        if (newList != null) {
            this.devices.addAll(newList);
        }
        // Dispatch happens after the refill, so getItemCount already matches the new contents when
        // the notifications arrive.
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((DeviceViewHolder) viewHolder, position);
    }

    public final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView nameText;
        public TextView serialText;
        public MaterialButton removeButton;
        public MaterialButton removeFromListButton;

        public DeviceViewHolder(View v) {
            super(v);
            Intrinsics.checkNotNullParameter(v, "v");
            this.rootView = v;
            View findViewById = v.findViewById(ViewIds.textViewDeviceName);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.nameText = (TextView) findViewById;
            View findViewById2 = v.findViewById(ViewIds.textViewDeviceSN);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            this.serialText = (TextView) findViewById2;
            View findViewById3 = v.findViewById(ViewIds.buttonRemoveDevice);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            this.removeButton = (MaterialButton) findViewById3;
            View findViewById4 = v.findViewById(ViewIds.buttonRemoveFromList);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            this.removeFromListButton = (MaterialButton) findViewById4;
            // Listeners are set once per holder and resolve the item on every click, because a
            // recycled holder is rebound to other positions.
            this.removeButton.setOnClickListener(view -> onDeviceClick(DeviceListAdapter.this, this, view));
            this.removeFromListButton.setOnClickListener(view -> onRemoveClick(DeviceListAdapter.this, this, view));
        }

        public static final void onDeviceClick(DeviceListAdapter adapter, DeviceViewHolder holder, View v) {
            adapter.onDeviceAction.invoke(adapter.getItem(holder.getBindingAdapterPosition()));
        }

        public static final void onRemoveClick(DeviceListAdapter adapter, DeviceViewHolder holder, View v) {
            adapter.onRemoveAction.invoke(adapter.getItem(holder.getBindingAdapterPosition()));
        }

        public final void bind(InputConfig device) {
            // Falls back to modelName when deviceName is null or begins with "null"
            // (case-sensitive); for example, "null null" shows the model name, and a null device
            // shows empty text.
            this.nameText.setText((device == null || device.deviceName == null || StringsKt.startsWith(device.deviceName, "null", false)) ? device != null ? device.modelName : null : device.deviceName);
            // String concatenation prints null, so a null device renders as "SN: null\nnull".
            this.serialText.setText("SN: " + (device != null ? Integer.valueOf(device.getNormalizedId()) : null) + "\n" + (device != null ? device.getModelName() : null));
            // A removed device gets the restore label and the primary_dark tint; any other device,
            // including null, gets the block label and the Orange tint.
            this.removeButton.setText((device == null || !device.removed) ? StringIds.block : StringIds.restore);
            if (device == null || !device.removed) {
                this.removeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this.rootView.getContext(), R.color.Orange)));
            } else {
                this.removeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this.rootView.getContext(), R.color.primary_dark)));
            }
        }
    }
}
