/*
 * Foreground service that records the trip held in TrackingStore from GPS fixes requested every
 * second, passing each fix to TrackingStore.append. It shows an ongoing notification with a stop
 * action. A 2 s loop on the main thread ends tracking once stopAt passes, rechecks the car's
 * Bluetooth about every 10 s and updates the notification. The static running flag is read and set
 * by AutoDrive to decide whether to start the service. stopTracking ends the stored trip and tears
 * down GPS, the loop and the foreground state.
 */
package ro.melvotia.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
  static final String STOP = "ro.melvotia.tracking.STOP"; static volatile boolean running = false; private LocationManager manager; private Notification.Builder notification; private String notificationPhase = ""; private long lastBluetoothCheck = 0; private final Handler clock = new Handler(Looper.getMainLooper());
  /**
   * Because the loop runs every 2 s, a stopAt set 10 s after a disconnect is acted on up to about
   * 2 s late.
   */
  private final Runnable deadline = new Runnable() { @Override public void run() { long stopAt = TrackingStore.read(TrackingService.this).optLong("stopAt"); if (stopAt > 0 && System.currentTimeMillis() >= stopAt) { stopTracking(); return; } if (System.currentTimeMillis() - lastBluetoothCheck > 10000) { lastBluetoothCheck = System.currentTimeMillis(); verifyCar(); } refreshStatus(); clock.postDelayed(this, 2000);} };
  /**
   * The phase is reconnecting while disconnectedAt exists, waiting while awaitingMotion is set,
   * and driving otherwise. The notification is only reposted when the phase changes.
   */
  private void refreshStatus() { if (notification == null) return; JSONObject active = TrackingStore.read(this); String phase = active.has("disconnectedAt") ? "reconnecting" : active.optBoolean("awaitingMotion") ? "waiting" : "driving"; if (phase.equals(notificationPhase)) return; notificationPhase = phase; notification.setContentTitle(phase.equals("waiting") ? "MelvoTia · Mașină conectată" : phase.equals("reconnecting") ? "MelvoTia · Reconectare" : "MelvoTia · GPS activ"); notification.setContentText(phase.equals("waiting") ? "Așteaptă deplasarea. Nu se adaugă kilometri." : phase.equals("reconnecting") ? "Kilometrii sunt opriți până la reconectare." : "Înregistrare traseu · Oprește GPS la final"); getSystemService(NotificationManager.class).notify(317, notification.build()); }
  private void verifyCar() {
    // Skipped for manual or inactive trips and during a disconnect window, where the stopAt
    // deadline applies instead.
    JSONObject active = TrackingStore.read(this); if (!active.optBoolean("automatic") || !active.optBoolean("active") || active.has("disconnectedAt")) return; String tripId = active.optString("id");
    // A late answer is dropped if the stored trip changed id or ended. No connection stops
    // tracking; a connection marks bluetoothConnected.
    CarBluetoothVerifier.verify(this, active.optString("address"), connected -> { JSONObject current = TrackingStore.read(this); if (!tripId.equals(current.optString("id")) || !current.optBoolean("active")) return; if (!connected) stopTracking(); else try { current.put("bluetoothConnected", true); TrackingStore.write(this, current); } catch (Exception error) { stopTracking(); } });
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action suppresses automatic restarts for the car, then stops. If
    // bluetoothConnectionAt is more than 5 s old, the automatic trip is marked disconnected with
    // forceBreak until verifyCar confirms the car.
    if (intent != null && STOP.equals(intent.getAction())) { AutoDrive.suppress(this); stopTracking(); return START_NOT_STICKY; } if (!TrackingStore.read(this).optBoolean("active")) { stopSelf(); return START_NOT_STICKY; } running = true; JSONObject active = TrackingStore.read(this); if (active.optBoolean("automatic") && System.currentTimeMillis() - active.optLong("bluetoothConnectionAt") > 5000) { try { active.put("bluetoothConnected", false).put("forceBreak", true); TrackingStore.write(this, active); } catch (Exception error) { stopTracking(); return START_NOT_STICKY; } verifyCar(); } lastBluetoothCheck = System.currentTimeMillis(); try {
      NotificationManager notificationManager = getSystemService(NotificationManager.class); if (Build.VERSION.SDK_INT >= 26) notificationManager.createNotificationChannel(new NotificationChannel("melvotia-gps", "MelvoTia GPS", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TrackingService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Id 317 is shared with refreshStatus so updates replace this notification; resetting
      // notificationPhase forces the first refresh.
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName()); notification = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "melvotia-gps") : new Notification.Builder(this)).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("MelvoTia · GPS activ").setContentText("Înregistrare traseu · apasă Oprește GPS la final").setOngoing(true).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Oprește GPS", stop).build()); if (launchIntent != null) notification.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)); startForeground(317, notification.build()); notificationPhase = ""; refreshStatus();
      // A disabled GPS provider throws into the catch and stops tracking. The deadline is removed
      // before being posted so repeated start commands never run two loops.
      manager = (LocationManager) getSystemService(LOCATION_SERVICE); if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new IllegalStateException("GPS disabled"); manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper()); clock.removeCallbacks(deadline); clock.postDelayed(deadline, 2000);
      return START_STICKY;
    } catch (Exception error) { stopTracking(); return START_NOT_STICKY; }
  }
  private void stopTracking() { clock.removeCallbacks(deadline); running = false; try { TrackingStore.stop(this); } catch (Exception ignored) {} if (manager != null) manager.removeUpdates(this); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
  @Override public void onLocationChanged(Location location) { try { TrackingStore.append(this, location); refreshStatus(); } catch (Exception error) { stopTracking(); } }
  @Override public void onProviderDisabled(String provider) { stopTracking(); }
  /**
   * Unlike stopTracking, the stored trip is left active, so AutoDrive.connection can restart the
   * service later.
   */
  @Override public void onDestroy() { clock.removeCallbacks(deadline); running = false; if (manager != null) manager.removeUpdates(this); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
