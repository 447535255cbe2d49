/*
 * Checks AutoDrive's rules directly against the application context, without the bridge or an
 * activity. It covers binding validation and ownership, the pending queue, CarIdentity,
 * DrivingGate and the disconnect grace. Tests read state back through AutoDrive.bindings, pending
 * and prefs and through TrackingStore. No service runs here, so timers run only when a test idles
 * the main looper itself.
 */
package ro.melvotia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.melvotia.tracking.AutoDriveJobsTest.CAR;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under AutoDrive: car bindings, the queue, the car's identity, the motion gate, the grace. */
@RunWith(RobolectricTestRunner.class)
public class AutoDriveTest {
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * TrackingService.running is static and outlives each test. Resetting it makes each test start
   * as a new process would.
   */
  @Before public void newProcess() { TrackingService.running = false; }

  JSONObject binding(String owner, String vehicle, int baseline, String address) throws Exception {
    return new JSONObject().put("ownerId", owner).put("vehicleId", vehicle).put("baseline", baseline).put("address", address).put("enabled", true);
  }

  /**
   * Bindings are keyed by address. Looking up CAR after configuring with its lowercase form shows
   * that the key is normalised.
   */
  JSONObject bound(String address) { return AutoDrive.bindings(app).optJSONObject(address); }

  @Test public void configureRefusesBadOrTakenCarsAndKeepsOneAddressPerVehicle() throws Exception {
    // Each is refused: an address CarIdentity rejects, an empty owner, an empty vehicle, a
    // negative baseline.
    for (JSONObject bad : new JSONObject[] {binding("u1", "v1", 0, "02:00:00:00:00:00"), binding("", "v1", 0, CAR), binding("u1", "", 0, CAR), binding("u1", "v1", -1, CAR)})
      assertThrows(IllegalArgumentException.class, () -> AutoDrive.configure(app, bad));
    AutoDrive.configure(app, binding("u1", "v1", 0, CAR.toLowerCase()));
    assertTrue(bound(CAR).getBoolean("enabled"));
    // An enabled address belongs to its owner, so another owner gets IllegalStateException.
    assertThrows(IllegalStateException.class, () -> AutoDrive.configure(app, binding("u2", "v2", 0, CAR)));
    // A new address for v1 disables v1's old one, keeping one enabled address per vehicle.
    AutoDrive.configure(app, binding("u1", "v1", 0, "AA:BB:CC:DD:EE:02"));
    assertFalse(bound(CAR).getBoolean("enabled"));
    AutoDrive.configure(app, binding("u2", "v2", 0, CAR)); // a disabled address may change hands
    assertEquals("u2", bound(CAR).getString("ownerId"));
    TrackingStore.write(app, new JSONObject().put("id", "t1").put("ownerId", "u2").put("active", true));
    // While u2 has an active trip in the store, configuring anything for u2 is refused.
    assertThrows(IllegalStateException.class, () -> AutoDrive.configure(app, binding("u2", "v3", 0, "AA:BB:CC:DD:EE:03")));
  }

  @Test public void theQueueKeepsEachTripOnceAndHoldsAutoDriveAt200() throws Exception {
    JSONObject trip = new JSONObject().put("id", "a1").put("ownerId", "u1").put("automatic", true).put("distance", 10).put("points", new JSONArray().put(1));
    AutoDrive.enqueue(app, trip);
    // The duplicate id is dropped, and the zero-distance trip and the manual one are never queued,
    // leaving one entry.
    AutoDrive.enqueue(app, trip);
    AutoDrive.enqueue(app, new JSONObject(trip.toString()).put("id", "a2").put("distance", 0));
    AutoDrive.enqueue(app, new JSONObject(trip.toString()).put("id", "m1").put("automatic", false));
    assertEquals(1, AutoDrive.pending(app, "u1").length());
    // The queued copy carries no points.
    assertEquals(0, AutoDrive.pending(app, "u1").getJSONObject(0).getJSONArray("points").length());
    // a2 to a200 adds 199 trips, and with a1 that makes 200 queued, the cap. A connect then starts
    // no trip and stores the sync error in prefs.
    for (int i = 2; i <= 200; i++) AutoDrive.enqueue(app, new JSONObject(trip.toString()).put("id", "a" + i));
    AutoDrive.configure(app, binding("u1", "v1", 0, CAR));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    AutoDrive.connection(app, CAR, true);
    assertFalse(TrackingStore.read(app).has("id"));
    assertEquals("Deschide MelvoTia pentru a sincroniza traseele.", AutoDrive.prefs(app).getString("error", ""));
  }

  @Test public void carIdentityAndTheMotionGate() {
    assertTrue(CarIdentity.valid("aa:BB:cc:00:11:22"));
    for (String address : new String[] {null, "AA:BB:CC:00:11", "AA-BB-CC-00-11-22", "00:00:00:00:00:00", "02:00:00:00:00:00"})
      assertFalse(address, CarIdentity.valid(address));
    assertTrue(CarIdentity.matches(CAR, CAR.toLowerCase(), "u1", "u1", "v1"));
    assertFalse(CarIdentity.matches(CAR, "AA:BB:CC:DD:EE:02", "u1", "u1", "v1"));
    assertFalse(CarIdentity.matches(CAR, CAR, "u1", "u2", "v1"));
    assertFalse(CarIdentity.matches(CAR, CAR, "", "", "v1"));
    assertFalse(CarIdentity.matches(CAR, CAR, "u1", "u1", ""));
    // Boundaries: the first argument must be at least 3, the second at least 10 000 (120 001 is
    // already too long), and the third at least 50 and not NaN.
    assertTrue(DrivingGate.qualifies(3, 10_000, 50));
    assertFalse(DrivingGate.qualifies(2, 10_000, 50));
    assertFalse(DrivingGate.qualifies(3, 9_999, 50));
    assertFalse(DrivingGate.qualifies(3, 120_001, 50));
    assertFalse(DrivingGate.qualifies(3, 10_000, 49.9));
    assertFalse(DrivingGate.qualifies(3, 10_000, Double.NaN));
    // Speeds from 2.5 to 55 count, and only when the first flag is true.
    assertTrue(DrivingGate.usableSpeed(true, 2.5f) && DrivingGate.usableSpeed(true, 55f));
    assertFalse(DrivingGate.usableSpeed(false, 10f) || DrivingGate.usableSpeed(true, 2.4f) || DrivingGate.usableSpeed(true, 55.1f));
  }

  @Test public void aGraceThatRanOutEndsTheTripAtTheNextConnect() throws Exception {
    AutoDrive.configure(app, binding("u1", "v1", 0, CAR));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    AutoDrive.connection(app, CAR, true);
    JSONObject first = TrackingStore.read(app);
    // Nonzero distance and awaitingMotion false make this a trip worth queueing when it ends.
    TrackingStore.write(app, first.put("distance", 80).put("awaitingMotion", false));
    AutoDrive.connection(app, CAR, false);
    // Idling past STOP_DELAY runs the main looper's timers, but there is no service to end the
    // trip.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoDrive.STOP_DELAY + 1));
    AutoDrive.connection(app, CAR, true); // no service was there to end the grace
    // The next connect queues the stale trip, then starts a new one with another id.
    assertEquals(first.getString("id"), AutoDrive.pending(app, "u1").getJSONObject(0).getString("id"));
    assertNotEquals(first.getString("id"), TrackingStore.read(app).getString("id"));
  }
}
