/*
 * Shows a nullable list of InputConfig devices as rows in an adapter-backed list, reusing inflated
 * rows through a ViewHolder kept in each row's tag. Every bind writes the name, model and battery
 * text, colors the info button red or black by alert state, and stores the device in both buttons'
 * tags. Click handlers are attached only once per row, so they read the device from the clicked
 * view's tag. The add button marks the device active and reports it to the DeviceActionListener,
 * and the info button reports a text summary of the device.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import pl.draterel.store_logger.R

class NearbyDevicesAdapter(
    var items: List<InputConfig>?,
    private val listener: DeviceActionListener?
) : BaseAdapter() {

    class ViewHolder {
        var nameView: TextView? = null
        var snView: TextView? = null
        var removeButton: Button? = null
        var removeFromListButton: Button? = null
        var infoButton: MaterialButton? = null
    }

    interface DeviceActionListener {
        fun onDeviceAction(device: InputConfig)
        fun onDeviceInfoAction(deviceInfo: String)
    }

    /**
     * A null list shows as an empty list rather than failing.
     */
    override fun getCount() = items?.size ?: 0
    override fun getItem(position: Int) = items!![position]
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        val vh: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_device2, parent, false)
            vh = ViewHolder()
            vh.nameView = view.findViewById(R.id.textViewDeviceName)
            vh.snView = view.findViewById(R.id.textViewDeviceSN)
            vh.removeButton = view.findViewById(R.id.buttonRemoveDevice)
            vh.removeFromListButton = view.findViewById(R.id.buttonRemoveFromList)
            vh.infoButton = view.findViewById(R.id.buttonInfo)
            // These visibilities are set only when the row is inflated, because no later bind
            // changes them.
            vh.infoButton?.visibility = View.VISIBLE
            vh.removeFromListButton?.visibility = View.GONE
            vh.removeButton?.setOnClickListener { view -> onAddClick(vh, this, view) }
            vh.infoButton?.setOnClickListener { view ->
                val message = StringBuilder()
                // the tag holds the device currently bound to this (possibly recycled) row
                val item = view.tag as InputConfig
                message.append("MAC: ").append(item.macAddress).append("\nRSSI: ").append(item.rssi).append(" dBm")
                message.append("\n\n")
                // Each alert flag is read at its AlertType ordinal, and each set flag adds one
                // line. With only BAT_LOW set, the message is the MAC and RSSI lines, a blank
                // line, then the battery-low text; trim() drops the final newline.
                if (item.alertFlags[AlertType.BRING_UP.ordinal])
                    message.append(vh.snView?.context?.getString(R.string.error_bring_up)).append("\n")
                if (item.alertFlags[AlertType.NO_CAL.ordinal])
                    message.append(vh.snView?.context?.getString(R.string.error_no_cal)).append("\n")
                if (item.alertFlags[AlertType.HW_ERROR.ordinal])
                    message.append(vh.snView?.context?.getString(R.string.error_hw_error)).append("\n")
                if (item.alertFlags[AlertType.BAT_LOW.ordinal])
                    message.append(vh.snView?.context?.getString(R.string.error_bat_low)).append("\n")
                if (item.alertFlags[AlertType.ALT_TEMP.ordinal])
                    message.append(vh.snView?.context?.getString(R.string.error_alt_temp)).append("\n")
                listener?.onDeviceInfoAction(message.toString().trim())
            }
            vh.removeButton?.setText(R.string.add_to_my_devices)
            view.tag = vh

        } else {
            vh = view.tag as ViewHolder
        }
        val device = getItem(position)
        // The SN part is always appended, and the model name replaces the device name when the
        // device name contains "null".
        vh.nameView?.text = if (!device.deviceName.contains("null"))
            "${device.deviceName} SN: ${device.normalizedId}".trim()
        else
            "${device.modelName} SN: ${device.normalizedId}".trim()
        // The text is cleared before appending because a recycled row still holds the previous
        // device's text; the result is the model, a newline, then "<battery label>: 80%".
        vh.snView?.text = null
        vh.snView?.append(device.modelName)
        vh.snView?.append("\n")
        vh.snView?.append("${vh.snView?.context?.getString(R.string.battery_level)}: ${device.batteryLevel}%")
        // The tags are refreshed on every bind so the shared click handlers act on the device now
        // shown in this row.
        vh.removeButton?.tag = device
        vh.infoButton?.tag = device
        vh.infoButton?.iconTint = if (device.hasAlert()) vh.infoButton?.context?.getColorStateList(R.color.red) else vh.infoButton?.context?.getColorStateList(R.color.black)
        vh.infoButton?.strokeColor = if (device.hasAlert()) vh.infoButton?.context?.getColorStateList(R.color.red) else vh.infoButton?.context?.getColorStateList(R.color.black)

        // The add button is shown only for devices that are not yet active.
        if (!device.active) {
            vh.removeButton?.visibility = View.VISIBLE
        } else {
            vh.removeButton?.visibility = View.GONE
        }

        return view!!

    }

    /**
     * The button is hidden at once, without waiting for the list to rebind, and the device is
     * marked active before the listener is called, so the listener sees the new state.
     */
    private fun onAddClick(holder: ViewHolder, adapter: NearbyDevicesAdapter, view: View) {
        val device = view.tag as InputConfig
        device.active = true
        holder.removeButton?.visibility = View.GONE
        adapter.listener?.onDeviceAction(device)
    }
}
