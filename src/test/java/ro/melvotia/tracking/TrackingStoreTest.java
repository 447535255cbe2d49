/*
 * Feeds locations straight into TrackingStore.append against a stored trip, then checks which
 * become points, how distance grows and when segments break. Time moves with the main looper's
 * idleFor. Phone.location stamps each reading from the current clock, so later sets the gaps
 * between readings.
 */
package ro.melvotia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TrackingStore.append's rules for the fixes that reach a trip. */
@RunWith(RobolectricTestRunner.class)
public class TrackingStoreTest {
  final Application app = RuntimeEnvironment.getApplication();

  JSONObject trip(boolean automatic) throws Exception {
    JSONObject trip = new JSONObject().put("id", "t1").put("ownerId", "u1").put("active", true).put("distance", 0).put("points", new JSONArray());
    // An automatic trip also starts out awaiting motion, with the car marked as connected.
    if (automatic) trip.put("automatic", true).put("awaitingMotion", true).put("bluetoothConnected", true);
    TrackingStore.write(app, trip);
    return trip;
  }

  void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  JSONArray points() { return TrackingStore.read(app).optJSONArray("points"); }

  JSONObject append(double latitude, float accuracy, float speed) throws Exception {
    TrackingStore.append(app, Phone.location(latitude, 26.1, accuracy, speed));
    return TrackingStore.read(app);
  }

  @Test public void onlyUsableFixesBecomePoints() throws Exception {
    trip(false);
    Location unknown = Phone.location(44.4, 26.1, 10, 10);
    unknown.removeAccuracy();
    Location old = Phone.location(44.4, 26.1, 10, 10);
    old.setTime(old.getTime() - 15_001);
    Location future = Phone.location(44.4, 26.1, 10, 10);
    future.setTime(future.getTime() + 5_001);
    // All are rejected: no accuracy, 15 001 ms old, 5 001 ms ahead, accuracy 51 m. None even
    // becomes lastPosition.
    for (Location location : new Location[] {unknown, old, future, Phone.location(44.4, 26.1, 51, 10)}) TrackingStore.append(app, location);
    assertFalse(TrackingStore.read(app).has("lastPosition"));
    append(44.4, 10, 10);
    later(5000);
    append(44.4005, 10, 0.5f); // standing still by its speed
    later(1000);
    append(44.5, 10, 10); // 11 km in 6 s
    later(1000);
    append(44.40005, 10, 10); // 5 m: within the fixes' accuracy
    later(1000);
    Location late = Phone.location(44.4009, 26.1, 10, 10);
    late.setTime(late.getTime() - 2000);
    // This reading, stamped 2 s back, is also refused; only the first reading is a point so far.
    TrackingStore.append(app, late);
    assertEquals(1, points().length());
    later(1000);
    // Taken 9 s after the first and 0.0009° north, about 100 m, it becomes the second point and
    // the trip's distance.
    JSONObject trip = append(44.4009, 10, 10);
    assertEquals(2, points().length());
    assertEquals(100, trip.getDouble("distance"), 1);
  }

  @Test public void gapsAndForcedBreaksStartSegmentsWithoutDistance() throws Exception {
    trip(false);
    append(44.4, 10, 10);
    // A 46 s gap starts a new segment and adds no distance.
    later(46_000);
    JSONObject trip = append(44.401, 10, 10);
    assertTrue(points().getJSONObject(1).getBoolean("breakBefore"));
    assertEquals(0, trip.getDouble("distance"), 0);
    TrackingStore.write(app, trip.put("forceBreak", true));
    later(5000);
    trip = append(44.4015, 10, 10);
    assertTrue(points().getJSONObject(2).getBoolean("breakBefore"));
    assertFalse(trip.has("forceBreak"));
    later(5000);
    // 0.0005° of latitude is about 55.6 m, counted now that both readings are in one segment.
    assertEquals(55.6, append(44.402, 10, 10).getDouble("distance"), 0.5);
  }

  @Test public void aTripKeepsItsLatest1500Points() throws Exception {
    JSONObject trip = trip(false);
    for (int i = 0; i < 1500; i++) trip.getJSONArray("points").put(new JSONObject().put("latitude", 44).put("longitude", 26).put("accuracy", 5).put("timestamp", i));
    TrackingStore.write(app, trip);
    later(60_000);
    // The 1501st point drops the oldest one, timestamp 0, so the list starts at 1 and ends with
    // the new reading.
    append(44.4, 10, 10);
    assertEquals(1500, points().length());
    assertEquals(1, points().getJSONObject(0).getLong("timestamp"));
    assertEquals(44.4, points().getJSONObject(1499).getDouble("latitude"), 0);
  }

  @Test public void automaticTripsCountOnlyDrivingFixesWhileConnected() throws Exception {
    trip(true);
    append(44.4, 10, 10);
    assertFalse(TrackingStore.read(app).has("lastPosition")); // no Bluetooth permission
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // Accuracy 30 is accepted as lastPosition for an automatic trip.
    append(44.4, 30, 10);
    assertTrue(TrackingStore.read(app).has("lastPosition"));
    later(1000);
    append(44.4, 10, 1);
    // At 1 m/s the speed is below DrivingGate's usable range, so no point is recorded yet.
    assertEquals(0, points().length());
    // 10 m every 40 s is no drive: after two minutes the motion window starts again.
    for (int i = 0; i < 5; i++) { later(40_000); append(44.4 + i * 0.00009, 4, 10); }
    // 0.00009° is about 10 m. Four 40 s gaps span 160 s, past the 120 000 ms limit, so the window
    // has restarted with one sample.
    JSONObject trip = TrackingStore.read(app);
    assertEquals(1, points().length());
    assertEquals(1, trip.getInt("motionSamples"));
    assertTrue(trip.getBoolean("awaitingMotion"));
    // A recorded disconnect makes later readings be ignored, so lastPosition stays as it was.
    TrackingStore.write(app, trip.put("disconnectedAt", 1));
    later(1000);
    append(44.41, 10, 10);
    assertEquals(trip.getJSONObject("lastPosition").toString(), TrackingStore.read(app).getJSONObject("lastPosition").toString());
  }
}
