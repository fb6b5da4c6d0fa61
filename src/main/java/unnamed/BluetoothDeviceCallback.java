/*
 * Marker interface extending BaseCallback that adds no members of its own.
 */
package unnamed;

public interface BluetoothDeviceCallback extends BaseCallback {
}
