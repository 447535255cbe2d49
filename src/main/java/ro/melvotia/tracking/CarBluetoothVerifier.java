/*
 * Asks asynchronously whether an address is connected on the A2DP or headset profile and calls
 * result exactly once. The answer is true as soon as either profile lists the device. It is false
 * once both profiles answer without it, after a 5 s timeout, when Bluetooth is off or absent, or
 * on an exception.
 */
package ro.melvotia.tracking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class CarBluetoothVerifier {
  interface Result { void accept(boolean connected); }

  static void verify(Context context, String address, Result result) {
    AtomicBoolean done = new AtomicBoolean();
    // Counts profiles not yet answered; done ensures the result is delivered only once, whichever
    // path finishes first.
    AtomicInteger checks = new AtomicInteger(2);
    Handler handler = new Handler(Looper.getMainLooper());
    Result finish = connected -> {
      if ((connected || checks.decrementAndGet() == 0) && done.compareAndSet(false, true)) result.accept(connected);
    };
    handler.postDelayed(() -> { if (done.compareAndSet(false, true)) result.accept(false); }, 5_000);
    try {
      BluetoothManager manager = context.getSystemService(BluetoothManager.class); BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) { if (done.compareAndSet(false, true)) result.accept(false); return; }
      for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
        // A profile whose proxy can't be requested counts immediately as a negative answer; a
        // SecurityException while listing devices also leaves it negative.
        if (!adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
          @Override public void onServiceConnected(int id, BluetoothProfile proxy) {
            boolean connected = false;
            try { for (BluetoothDevice device : proxy.getConnectedDevices()) if (address.equalsIgnoreCase(device.getAddress())) connected = true; }
      catch (SecurityException ignored) {}
            finally { adapter.closeProfileProxy(id, proxy); }
            finish.accept(connected);
          }
          @Override public void onServiceDisconnected(int id) {}
        }, profile)) finish.accept(false);
      }
    } catch (Exception ignored) { if (done.compareAndSet(false, true)) result.accept(false); }
  }
}
