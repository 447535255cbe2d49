/*
 * Forwards each Bluetooth link broadcast that names a device to AutoDrive, with the device's
 * address and whether the link came up.
 */
package ro.melvotia.tracking;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the car's Bluetooth connects and disconnects (ACL_CONNECTED, ACL_DISCONNECTED) to AutoDrive.
 */
public class CarConnectionReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    // Any action other than ACL_CONNECTED is passed on as a disconnect. A broadcast without a
    // device is ignored.
    if (device != null) AutoDrive.connection(context, device.getAddress(), BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()));
  }
}
