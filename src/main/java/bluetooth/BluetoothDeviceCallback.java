/*
 * Callback receiving each found Bluetooth device with its signal strength.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceCallback {
  public void onDeviceFound(BluetoothDevice device, int rssi);
}
