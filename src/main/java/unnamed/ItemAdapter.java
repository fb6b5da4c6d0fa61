/*
 * Adapts a list of Device objects to a RecyclerView grid of fixed-size tiles and keeps the user's
 * tile order in the "gridOrder" preferences as a JSON array of device ids. setItems and
 * setItemsWithSize first sort incoming devices by that saved order, then replace the list and
 * write the order back; moveItem reorders one tile and also saves. bindItem derives each tile's
 * text, colours and icons from the device state, and selectedId and highlightedId add per-tile
 * icons. Clicks pass the device at the holder's current position to the click listener.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.json.Json;

import pl.draterel.store_logger.R;

public final class ItemAdapter extends RecyclerView.Adapter {
    /**
     * Receives the Device at the clicked holder's current position; it receives null when that
     * position is out of range, because getItem uses getOrNull.
     */
    public final Function1 clickListener;

    /**
     * Devices in display order. updateItems stores copies, while the size-change branch of
     * setItemsWithSize stores the sorted objects themselves.
     */
    public List items;
    /**
     * Device id whose tile shows the archive icon. It starts at 0, so a device with id 0 matches
     * before any call to setSelectedId.
     */
    public int selectedId;
    /**
     * Device id whose tile shows the settings icon, with the same 0 default as selectedId.
     */
    public int highlightedId;
    /**
     * Tile size applied as layout params on every bind. Both fields stay 0 until setItemsWithSize
     * sets them.
     */
    public int itemWidth;
    public int itemHeight;

    /**
     * Looks up every child view once per inflated tile, so binding only changes properties and
     * never searches the view tree.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public View relativeAlarm;
        public TextView nameText;
        public TextView valueText;
        public ImageView waitingIcon;
        public ImageView lockIcon;
        public ImageView archiveIcon;
        public ImageView settingsIcon;
        public ImageView altIcon;
        public ImageView batteryIcon;
        public ImageView nameErrorIcon;

        public ViewHolder(View view) {
            super(view);
            View containerView = this.itemView.findViewById(ViewIds.container);
            Intrinsics.checkNotNullExpressionValue(containerView, "findViewById(...)");
            this.container = containerView;
            View alarmView = this.itemView.findViewById(ViewIds.relativeAlarm3);
            Intrinsics.checkNotNullExpressionValue(alarmView, "findViewById(...)");
            this.relativeAlarm = alarmView;
            View nameView = this.itemView.findViewById(ViewIds.textViewName);
            Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
            this.nameText = (TextView) nameView;
            View valueView = this.itemView.findViewById(ViewIds.textViewValue);
            Intrinsics.checkNotNullExpressionValue(valueView, "findViewById(...)");
            this.valueText = (TextView) valueView;
            View waitingView = this.itemView.findViewById(ViewIds.imageViewWaiting);
            Intrinsics.checkNotNullExpressionValue(waitingView, "findViewById(...)");
            this.waitingIcon = (ImageView) waitingView;
            View lockView = this.itemView.findViewById(ViewIds.imageViewLock);
            Intrinsics.checkNotNullExpressionValue(lockView, "findViewById(...)");
            this.lockIcon = (ImageView) lockView;
            View archiveView = this.itemView.findViewById(ViewIds.imageViewArchive);
            Intrinsics.checkNotNullExpressionValue(archiveView, "findViewById(...)");
            this.archiveIcon = (ImageView) archiveView;

            View settingsView = this.itemView.findViewById(ViewIds.imageViewSettings);
            Intrinsics.checkNotNullExpressionValue(settingsView, "findViewById(...)");
            this.settingsIcon = (ImageView) settingsView;

            View altView = this.itemView.findViewById(ViewIds.imageViewAlt);
            Intrinsics.checkNotNullExpressionValue(altView, "findViewById(...)");
            this.altIcon = (ImageView) altView;

            View batteryView = this.itemView.findViewById(ViewIds.imageViewBattery);
            Intrinsics.checkNotNullExpressionValue(batteryView, "findViewById(...)");
            this.batteryIcon = (ImageView) batteryView;

            View nameErrorView = this.itemView.findViewById(ViewIds.imageViewNameError);
            Intrinsics.checkNotNullExpressionValue(nameErrorView, "findViewById(...)");
            this.nameErrorIcon = (ImageView) nameErrorView;

            ViewHolder holder = this;
            // The holder is captured here and its position is read only when the click happens, so
            // a tile moved after binding still reports its current device.
            this.container.setOnClickListener(clicked -> onItemClick(ItemAdapter.this, holder, clicked));
        }

        public static final void onItemClick(ItemAdapter itemAdapter, ViewHolder viewHolder, View view) {
            Function1 listener = ItemAdapter.getClickListener(itemAdapter);

            // getBindingAdapterPosition gives -1 when the holder is no longer bound; getItem then
            // returns null and the listener is called with null.
            Device item = itemAdapter.getItem(viewHolder.getBindingAdapterPosition());
            listener.invoke(item);
        }

        public final View getContainer() {
            return this.container;
        }

        public final ImageView getAltIcon() {
            return this.altIcon;
        }

        public final ImageView getArchiveIcon() {
            return this.archiveIcon;
        }

        public final ImageView getBatteryIcon() {
            return this.batteryIcon;
        }

        public final ImageView getLockIcon() {
            return this.lockIcon;
        }

        public final ImageView getNameErrorIcon() {
            return this.nameErrorIcon;
        }

        public final ImageView getSettingsIcon() {
            return this.settingsIcon;
        }

        public final ImageView getWaitingIcon() {
            return this.waitingIcon;
        }

        public final View getRelativeAlarm() {
            return this.relativeAlarm;
        }

        public final TextView getNameText() {
            return this.nameText;
        }

        public final TextView getValueText() {
            return this.valueText;
        }

        public final void setContainer(View view) {
            Intrinsics.checkNotNullParameter(view, "<set-?>");
            this.container = view;
        }

        /**
         * Replaces the view used as the alarm strip; bindItem reads it through getRelativeAlarm.
         */
        public final void setRelativeAlarm3(View view) {
            Intrinsics.checkNotNullParameter(view, "<set-?>");
            this.relativeAlarm = view;
        }
    }

    public ItemAdapter(Function1 onClick) {
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        this.clickListener = onClick;
        this.items = new ArrayList();
    }

    /**
     * Computes the diff while this.items still holds the old contents. The callback gets this same
     * list object, so the calculation must finish before the clear below. A null list is diffed
     * and stored as empty.
     */
    private final void updateItems(List<Device> list) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(this.items, list == null ? CollectionsKt.emptyList() : list));
        Intrinsics.checkNotNullExpressionValue(diffResult, "calculateDiff(...)");
        this.items.clear();
        if (list != null) {
            for (Device device : list) {
                // Each device is copied, so later changes to the caller's objects do not alter
                // what the adapter shows until the next update.
                this.items.add(device.copy());
            }
        }
        // Dispatching after the list is replaced makes the insert, remove and change notifications
        // match the new contents.
        diffResult.dispatchUpdatesTo(this);
    }

    public static final Function1 getClickListener(ItemAdapter itemAdapter) {
        return itemAdapter.clickListener;
    }

    public final Device getItem(int position) {
        // getOrNull returns null for any position outside 0..size-1, including -1.
        return (Device) CollectionsKt.getOrNull(this.items, position);
    }

    /**
     * A name starting with "null" (case-sensitive) is replaced by the device name and key joined
     * by a space and trimmed. For example, device name "Sensor" and key 42 give "Sensor 42".
     */
    public final String getTitle(Device device) {
        boolean hasNullLabel = StringsKt.startsWith(device.name, "null", false);
        if (!hasNullLabel) {
            return device.name;
        } else {
            String name = device.getDeviceName();
            int key = device.getDeviceKey();
            return ((Object) StringsKt.trim(name + " " + key)).toString();
        }
    }

    // Sorts the items by the order saved in preferences; ids without a saved position go last
    public final List sortByOrder(Context context, List<Device> list) {
        // Pairs each saved id with its index. If an id appears twice, the later put overwrites the
        // earlier one, so its last position wins.
        Iterable indexed = CollectionsKt.withIndex(loadOrder(context));
        int size = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indexed, 10));
        // The map is presized from the number of saved ids, with at least 16 slots.
        int capacity = RangesKt.coerceAtLeast(size, 16);
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);

        for (Object element : indexed) {
            IndexedValue entry = (IndexedValue) element;
            Pair pair = TuplesKt.to(entry.getValue(), entry.getIndex());
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }

        // Example: saved order [7, 3, 9] builds {7:0, 3:1, 9:2}, and devices 3, 5, 7 come out as
        // 7, 3, 5. sortedWith is stable, so ids that have no saved position keep their input order
        // among themselves.
        return CollectionsKt.sortedWith(list, new ItemOrderComparator(linkedHashMap));
    }

    /**
     * Reads the saved id list, defaulting to an empty JSON array when nothing is stored. Text that
     * is not a JSON array of integers makes decodeFromString throw.
     */
    public final List loadOrder(Context context) {
        SharedPreferences shared = context.getSharedPreferences("gridOrder", Context.MODE_PRIVATE);
        Json json = Json.Default;
        String items = shared.getString("itemsOrder", "[]");
        if (items == null) items = "[]";

        json.getSerializersModule();
        return (List) json.decodeFromString(new ArrayListSerializer(IntSerializer.INSTANCE), items);
    }

    /**
     * Indices are list positions, and "to" is applied after the removal. For example, [A, B, C]
     * with from 0 and to 2 becomes [B, C, A]. Either index out of range throws before anything is
     * notified or saved.
     */
    public final void moveItem(Context context, int from, int to) {
        Intrinsics.checkNotNullParameter(context, "context");

        Device item = (Device) this.items.remove(from);
        this.items.add(to, item);
        this.notifyItemMoved(from, to);
        // Saving here means the next setItems sorts by the order the user just dragged.
        this.saveOrder(context, this.items);
    }

    /**
     * Layout params are set on every bind because holders are recycled across tiles and the tile
     * size can change. When position has no device, the views keep their previous binding.
     */
    public void bindHolder(ViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        Device device = getItem(position);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(this.itemWidth, this.itemHeight);
        viewHolder.itemView.setLayoutParams(layoutParams);
        if (device != null) {
            this.bindItem(viewHolder, device);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");

        // Inflated with attachToRoot false, because RecyclerView attaches the view to the parent
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_new_data, viewGroup, false);
        Intrinsics.checkNotNull(view);
        return new ViewHolder(view);
    }

    /**
     * Writes the ids in list order as a JSON array. apply stores the value asynchronously, so a
     * read made right after this call sees the in-memory value.
     */
    public final void saveOrder(Context context, List<Device> list) {
        SharedPreferences shared = context.getSharedPreferences("gridOrder", Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();

        Device device;
        // The update clause runs after each next(), so every device's id is appended once and in
        // order.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); array.put(device.deviceId)) {
            device = (Device) iterator.next();
        }

        Intrinsics.checkNotNull(shared);
        SharedPreferences.Editor edit = shared.edit();
        edit.putString("itemsOrder", array.toString());
        edit.apply();
    }

    /**
     * Rebinds every tile only when the id actually changes, because any tile may gain or lose the
     * archive icon.
     */
    public final void setSelectedId(int id) {
        if (this.selectedId != id) {
            this.selectedId = id;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Applies one colour to both texts and three icons. tintWhite applies the alternate colour to
     * the same five views, so the tint that bindItem calls last decides the tile's colours.
     */
    public final void tintDark(ViewHolder viewHolder) {
        viewHolder.getNameText().setTextColor(-16777216);
        viewHolder.getValueText().setTextColor(-16777216);
        viewHolder.getSettingsIcon().setColorFilter(-16777216);
        viewHolder.getArchiveIcon().setColorFilter(-16777216);
        viewHolder.getWaitingIcon().setColorFilter(-16777216);
    }

    /**
     * Holders are recycled, so this first resets tint, alpha and name visibility. Every later
     * property is then set in both states, or overridden by the checks that follow.
     */
    public final void bindItem(ViewHolder viewHolder, Device item) {
        this.tintWhite(viewHolder);
        viewHolder.getContainer().setAlpha(1.0F);
        viewHolder.getNameText().setVisibility(View.VISIBLE);
        int visibility;
        StringBuilder text;
        // A device with no data gets a waiting tile. It has no value text, icons or alarm, and it
        // cannot be clicked or focused. The method returns early, so none of the state checks
        // below run for it.
        if (item.isEmpty()) {
            viewHolder.getNameText().setText(this.getTitle(item));
            viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_5);
            viewHolder.getWaitingIcon().setVisibility(View.VISIBLE);
            viewHolder.getWaitingIcon().setImageResource(R.drawable.ic_waiting_24dp);
            viewHolder.getValueText().setVisibility(View.INVISIBLE);
            viewHolder.getRelativeAlarm().setVisibility(View.GONE);
            viewHolder.getLockIcon().setVisibility(View.GONE);
            viewHolder.getArchiveIcon().setVisibility(View.GONE);
            viewHolder.getSettingsIcon().setVisibility(View.GONE);
            viewHolder.getContainer().setClickable(false);
            viewHolder.getContainer().setFocusable(false);
            return;
        } else {
            viewHolder.getContainer().setClickable(true);
            viewHolder.getContainer().setFocusable(true);
            // INVISIBLE keeps the icon's space in the layout, so tiles keep the same arrangement
            // whether or not they are selected.
            if (item.deviceId == this.selectedId) {
                viewHolder.getArchiveIcon().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getArchiveIcon().setVisibility(View.INVISIBLE);
            }

            if (item.deviceId == this.highlightedId) {
                viewHolder.getSettingsIcon().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getSettingsIcon().setVisibility(View.INVISIBLE);
            }

            viewHolder.getWaitingIcon().setVisibility(View.INVISIBLE);
            viewHolder.getValueText().setVisibility(View.VISIBLE);
            ImageView altIcon = viewHolder.getAltIcon();
            // 0 and 8 are View.VISIBLE and View.GONE.
            if (item.isAltTemp()) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            altIcon.setVisibility(visibility);
            // Normal-state look. Each check below may override the background and tint, and a
            // later check wins. For example, a device with an out-of-range value that is not
            // recording ends up dark-tinted on shape_status_6 at half alpha.
            viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_1);
            viewHolder.getRelativeAlarm().setBackgroundResource(R.color.status_1);
            this.tintDark(viewHolder);
            text = new StringBuilder();
            // The value text depends on deviceType 0 to 3, and any other type leaves it empty.
            // Each line is added only when that reading is present. A device that reports only a
            // hardware error gets the fatal error string instead of readings.
            if (!item.isHwErrorOnly()) {
                switch (item.deviceType) {
                    case 0: {
                        InputConfig.Companion config = InputConfig.Companion;
                        text.append(config.formatBoardTemperature(item));
                        break;
                    }
                    case 1: {
                        InputConfig.Companion config = InputConfig.Companion;
                        text.append(config.formatBoardTemperature(item));
                        text.append("\n");
                        text.append(config.formatHumidity(item));
                        break;
                    }
                    case 2: {
                        InputConfig.Companion config = InputConfig.Companion;
                        if (config.hasExt1TemperaturePresent(item)) {
                            text.append(config.formatTemperature(item));
                        }

                        // When only the second external temperature is present, the text begins
                        // with a line break, which the trim below removes before display.
                        if (config.hasExt2TemperaturePresent(item)) {
                            text.append("\n");
                            text.append(config.formatExtTemperature(item));
                        }
                        break;
                    }
                    case 3: {
                        InputConfig.Companion config = InputConfig.Companion;
                        if (config.hasTemperaturePresent(item)) {
                            text.append(config.formatBoardTemperature(item));
                        }

                        if (config.hasHumidityPresent(item)) {
                            text.append(" ");
                            text.append(config.formatHumidity(item));
                        }

                        if (config.hasPressurePresent(item)) {
                            text.append("\n");
                            text.append(config.formatPressure(item));
                        }

                        if (config.hasExt1TemperaturePresent(item)) {
                            text.append("\n");
                            text.append(config.formatTemperature(item));
                        }

                        if (config.hasExt2TemperaturePresent(item)) {
                            text.append(" ");
                            text.append(config.formatExtTemperature(item));
                        }

                        if (config.hasBin1Present(item)) {
                            text.append(" ");
                            text.append(config.formatBin1(item));
                        }

                        if (config.hasBin2Present(item)) {
                            text.append(" ");
                            text.append(config.formatBin2(item));
                        }
                        break;
                    }
                }
            } else if (item.isHwErrorOnly()) {
                Context context = viewHolder.getContainer().getContext();
                text.append(context.getString(StringIds.fatal_error));
            }

            viewHolder.getNameText().setText(this.getTitle(item));
            TextView valueText = viewHolder.getValueText();
            String value = text.toString();
            Intrinsics.checkNotNullExpressionValue(value, "toString(...)");

            // Trim leading and trailing whitespace
            int end = value.length() - 1;
            int start = 0;
            boolean startFound = false;
            // Characters with codes up to 32 count as blank. start walks forward to the first
            // non-blank character, then end walks back to the last one. For "\n21.5" start stops
            // at 1. For "  " start reaches 2 and the text shown is "".
            while (start <= end) {
                boolean whitespace = Intrinsics.compare(value.charAt(startFound ? end : start), 32) <= 0;
                if (!startFound) {
                    if (!whitespace) {
                        startFound = true;
                    } else {
                        ++start;
                    }
                } else {
                    if (!whitespace) {
                        break;
                    }
                    --end;
                }
            }

            valueText.setText(value.subSequence(start, end + 1).toString());
            // Line breaks are counted in the untrimmed text, so leading or trailing separators
            // count as well.
            CharSequence lines = text.toString();
            Intrinsics.checkNotNullExpressionValue(lines, "toString(...)");
            int lineBreaks = 0;

            for (int index = 0; index < lines.length(); ++index) {
                if (lines.charAt(index) == '\n') {
                    ++lineBreaks;
                }
            }

            // No break allows 1 line, one break allows 2, and two or more allow 3, so text with
            // more than three lines is cut off.
            if (lineBreaks != 0) {
                if (lineBreaks != 1) {
                    viewHolder.getValueText().setMaxLines(3);
                } else {
                    viewHolder.getValueText().setMaxLines(2);
                }
            } else {
                viewHolder.getValueText().setMaxLines(1);
            }

            // The alarm strip starts hidden and is shown only by the battery or maintenance
            // checks. The maintenance check runs second, so its background wins when both apply.
            viewHolder.getRelativeAlarm().setVisibility(View.GONE);
            if (item.isTempOutOfRange() || item.isExt1TempOutOfRange() || item.isExt2TempOutOfRange() || item.isHumidityOutOfRange() || item.isPressureOutOfRange() || item.isBin1AlarmActive() || item.isBin2AlarmActive()) {
                viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_2);
                viewHolder.getRelativeAlarm().setBackgroundResource(R.drawable.shape_status_2);
                this.tintWhite(viewHolder);
            }

            if (item.isHwErrorOnly()) {
                viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_2);
                this.tintWhite(viewHolder);
            }

            ImageView batteryIcon = viewHolder.getBatteryIcon();
            // The battery icon shows for either a battery alarm or a low battery, but only the
            // alarm also shows the strip.
            if (item.getAlarmBattery() || item.isBatteryLow()) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            batteryIcon.setVisibility(visibility);
            if (item.getAlarmBattery()) {
                viewHolder.getRelativeAlarm().setBackgroundResource(R.drawable.shape_status_3);
                viewHolder.getRelativeAlarm().setVisibility(View.VISIBLE);
            }

            if (item.hasMaintenanceAlert() || item.calMode || item.protocolNotSupported) {
                viewHolder.getRelativeAlarm().setBackgroundResource(R.drawable.shape_status_2);
                viewHolder.getRelativeAlarm().setVisibility(View.VISIBLE);
            }

            // A stale device's readings are cleared after being set above, and the disconnected
            // icon reuses the waiting icon view.
            if (item.isStale()) {
                viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_4);
                this.tintWhite(viewHolder);
                viewHolder.getValueText().setText("");
                viewHolder.getWaitingIcon().setVisibility(View.VISIBLE);
                viewHolder.getWaitingIcon().setImageResource(R.drawable.signal_disconnected_48dp);
            }

            if (item.isLocked()) {
                viewHolder.getLockIcon().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getLockIcon().setVisibility(View.GONE);
            }

            // Runs after the stale check, so a device that is not recording always ends
            // dark-tinted on shape_status_6 at half alpha. Alpha is reset to 1 at the top of the
            // method so recycled tiles recover.
            if (!item.isRecordingActive()) {
                this.tintDark(viewHolder);
                viewHolder.getContainer().setBackgroundResource(R.drawable.shape_status_6);
                viewHolder.getContainer().setAlpha(0.5F);
            }

            ImageView nameErrorIcon = viewHolder.getNameErrorIcon();
            if (item.hasDeviceKeySuffix()) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            nameErrorIcon.setVisibility(visibility);
        }
    }

    /**
     * Sorting, diffing and then saving means ids that had no saved position are appended to the
     * stored order, and ids no longer in the list are dropped from it.
     */
    public final void setItems(Context context, List<Device> list) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<Device> sorted = this.sortByOrder(context, list == null ? CollectionsKt.emptyList() : list);
        this.updateItems(sorted);
        this.saveOrder(context, this.items);
    }

    /**
     * A size change needs every tile's layout params redone, so the list is replaced and fully
     * rebound without a diff. With an unchanged size it goes through setItems; sorting the sorted
     * list again under the same saved order keeps that order.
     */
    public final void setItemsWithSize(Context context, List<Device> list, int width, int height) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<Device> sorted = this.sortByOrder(context, list == null ? CollectionsKt.emptyList() : list);

        if (this.itemWidth != width || this.itemHeight != height) {
            this.items.clear();
            this.items.addAll(sorted);
            this.itemWidth = width;
            this.itemHeight = height;
            this.notifyDataSetChanged();
        } else {
            this.setItems(context, sorted);
        }

        this.saveOrder(context, this.items);
    }

    /**
     * Like setSelectedId, this rebinds all tiles only on a change, because the settings icon can
     * move between tiles.
     */
    public final void setHighlightedId(int id) {
        if (highlightedId != id) {
            highlightedId = id;
            this.notifyDataSetChanged();
        }
    }

    public final void tintWhite(ViewHolder viewHolder) {
        viewHolder.getNameText().setTextColor(-1);
        viewHolder.getValueText().setTextColor(-1);
        viewHolder.getSettingsIcon().setColorFilter(-1);
        viewHolder.getArchiveIcon().setColorFilter(-1);
        viewHolder.getWaitingIcon().setColorFilter(-1);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((ViewHolder) holder, position);
    }
}
