/*
 * Drives AutoDrive end to end under Robolectric. A Phone starts the app, the page's calls go
 * through the bridge, and the car's connects reach the app as real ACL broadcasts. Each test
 * starts from phoneWithABondedCar and usually calls configured to bind the car. It then alternates
 * car, drive and fixes, so broadcasts, timers, GPS readings and the A2DP check all run on the
 * phone's loopers. Trip state is read back from TrackingStore and from the bridge's replies.
 * phone.service() tells whether the foreground service is still up.
 */
package ro.melvotia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.melvotia.tracking.TripJobsTest.U1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AutoDrive's jobs from the app's start: the page's calls through the bridge and the car's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class AutoDriveJobsTest {
  static final String CAR = "AA:BB:CC:DD:EE:01";
  /**
   * Binding for owner u1 and vehicle v1 with a baseline of 1000, on the bonded car's address.
   * Tests reuse it and swap only the address.
   */
  static final String BINDING = "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"vehicleName\":\"Dacia\",\"baseline\":1000,\"address\":\"" + CAR + "\"}";
  Phone phone;
  BluetoothAdapter adapter;
  BluetoothDevice car;
  CompanionDeviceManager companions;

  /**
   * A fresh Phone for each test, with Bluetooth on and the car bonded, so pairedDevices and
   * configureAutomation can find it.
   */
  @Before public void phoneWithABondedCar() {
    phone = new Phone();
    adapter = phone.app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    car = adapter.getRemoteDevice(CAR);
    shadowOf(car).setName("Dacia");
    shadowOf(adapter).setBondedDevices(Set.of(car));
    companions = phone.app.getSystemService(CompanionDeviceManager.class);
  }

  /** The user set AutoDrive up for the car, background location allowed. */
  void configured() throws Exception {
    // Every permission is granted and the companion association added up front. That leaves agree
    // only the disclosure to accept, and the call succeeds without the association flow.
    shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(companions).addAssociation(CAR);
    assertTrue(phone.agree("configureAutomation", BINDING).getBoolean("success"));
  }

  /** The car's Bluetooth link comes up or goes down, as Android broadcasts it. */
  void car(boolean connected) {
    // The receiver gets the car as EXTRA_DEVICE. idle then runs what the broadcast sets off,
    // including starting the tracking service.
    phone.app.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, car));
    phone.idle();
  }

  /** Time passes while the car is (or is not) on A2DP, where CarBluetoothVerifier looks. */
  void drive(long millis, boolean onA2dp) {
    List<BluetoothDevice> devices = onA2dp ? List.of(car) : Collections.emptyList();
    // The A2DP proxy is swapped before time passes, so any check that runs during later sees the
    // car on or off A2DP as asked.
    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new BluetoothProfile() {
      @Override public List<BluetoothDevice> getConnectedDevices() { return devices; }
      @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return devices; }
      @Override public int getConnectionState(BluetoothDevice device) { return devices.isEmpty() ? STATE_DISCONNECTED : STATE_CONNECTED; }
      @Override public void onServiceConnected(IBinder service) {}
      @Override public void onServiceDisconnected() {}
      @Override public BluetoothAdapter getAdapter() { return adapter; }
    });
    phone.later(millis);
  }

  /** The car moves 100 m in 5 s between fixes. */
  void fixes(int count, double latitude) {
    // Each step adds 0.0009° of latitude, about 100 m, then waits 5 s with the car on A2DP. For
    // example, fixes(2, 44.4) gives readings at 44.4 and 44.4009.
    for (int i = 0; i < count; i++) { phone.fix(latitude + i * 0.0009, 26.1, 10, 20); drive(5000, true); }
  }

  JSONObject status() throws Exception { return phone.call("automationStatus", U1).getJSONObject("data"); }

  @Test public void statusShowsOnlyTheCallersBindings() throws Exception {
    configured();
    // A second owner's binding is written straight to AutoDrive, bypassing the bridge, to show
    // that the status filters by ownerId.
    AutoDrive.configure(phone.app, new JSONObject("{\"ownerId\":\"u2\",\"vehicleId\":\"v2\",\"baseline\":5,\"address\":\"AA:BB:CC:DD:EE:02\"}"));
    JSONObject status = status();
    assertEquals(1, status.getJSONArray("bindings").length());
    assertEquals("v1", status.getJSONArray("bindings").getJSONObject(0).getString("vehicleId"));
    assertEquals(0, status.getInt("pendingCount"));
    assertTrue(status.getBoolean("supported"));
    assertTrue(status.getBoolean("backgroundLocation"));
    assertEquals("", status.getString("error"));
  }

  @Test public void pairedDevicesAfterTheBluetoothPermission() throws Exception {
    // Null because the call waits on the BLUETOOTH_CONNECT request until permissions answers it.
    assertNull(phone.call("pairedDevices", "{}"));
    phone.permissions(true);
    JSONArray devices = phone.reply().getJSONObject("data").getJSONArray("devices");
    assertEquals("Dacia", devices.getJSONObject(0).getString("name"));
    assertEquals(CAR, devices.getJSONObject(0).getString("address"));
    // With the adapter off, the list comes back empty rather than as an error.
    shadowOf(adapter).setEnabled(false);
    assertEquals(0, phone.call("pairedDevices", "{}").getJSONObject("data").getJSONArray("devices").length());
  }

  @Test public void configureAsksInOrderThenAssociatesTheBondedCar() throws Exception {
    // Nothing is granted yet, so the call opens the disclosure first.
    assertNull(phone.call("configureAutomation", BINDING));
    phone.tap(AlertDialog.BUTTON_POSITIVE);
    // The three requests must arrive in this order. Background location is never asked for here,
    // hence the error code below.
    for (String permission : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT}) {
      assertEquals(permission, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
      phone.permissions(true);
    }
    assertEquals("BACKGROUND_PERMISSION_REQUIRED", phone.reply().getJSONObject("error").getString("code"));
    shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION); // in the app's settings
    // An address that is not among the bonded devices is refused before any association is tried.
    assertEquals("Selectează mașina și Bluetooth-ul ei din lista de dispozitive asociate.",
        Phone.error(phone.call("configureAutomation", BINDING.replace(CAR, "AA:BB:CC:DD:EE:09"))));
    // Cancelled first, then accepted. The cancel yields an error reply; the accept leaves the
    // bindings for the reply read after the loop.
    for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      assertNull(phone.call("configureAutomation", BINDING));
      // The companion manager's callback hands over a pending association, which the plugin
      // launches as an IntentSender request. Its result comes back through onActivityResult with
      // that request code.
      shadowOf(companions).getLastAssociationCallback().onAssociationPending(
          PendingIntent.getActivity(phone.app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
      phone.idle();
      shadowOf(phone.activity).callOnActivityResult(shadowOf(phone.activity).getLastIntentSenderRequest().requestCode, result, null);
      if (result == Activity.RESULT_CANCELED) assertEquals("Asocierea Bluetooth a fost anulată.", Phone.error(phone.reply()));
    }
    JSONObject binding = phone.reply().getJSONObject("data").getJSONArray("bindings").getJSONObject(0);
    assertEquals(CAR, binding.getString("address"));
    assertTrue(binding.getBoolean("enabled"));
  }

  @Test public void disableSwitchesOffTheCarAndEndsItsTrip() throws Exception {
    configured();
    car(true);
    // The car's connect has started an automatic trip.
    assertTrue(TrackingStore.read(phone.app).getBoolean("automatic"));
    phone.call("disableAutomation", U1);
    assertFalse(status().getJSONArray("bindings").getJSONObject(0).getBoolean("enabled"));
    // Disabling also drops the companion association.
    assertTrue(companions.getAssociations().isEmpty());
    assertFalse(TrackingStore.read(phone.app).getBoolean("active"));
    assertNull(phone.service());
  }

  @Test public void carConnectStartsATripThatCountsOnceMovingAndEndsAfterTheGrace() throws Exception {
    configured();
    car(true);
    JSONObject trip = TrackingStore.read(phone.app);
    // A trip started by the car is active but waits for motion before it counts as a drive.
    assertTrue(trip.getBoolean("active") && trip.getBoolean("awaitingMotion"));
    fixes(2, 44.4);
    // Two readings, one 5 s step and 100 m apart, are not enough for the motion gate.
    assertTrue(TrackingStore.read(phone.app).getBoolean("awaitingMotion"));
    fixes(2, 44.4018);
    trip = TrackingStore.read(phone.app);
    assertFalse(trip.getBoolean("awaitingMotion"));
    // Distance runs from the first reading: 44.4 to 44.4027 is 0.0027° of latitude, about 300 m.
    assertEquals(300, trip.getDouble("distance"), 5);
    car(false);
    // Being away for 4 s stays within the grace, so the next connect keeps the same trip.
    drive(4000, false);
    car(true); // back within the grace: the same trip goes on
    assertFalse(TrackingStore.read(phone.app).has("stopAt"));
    // The gap while disconnected must start a new segment, so the next reading adds no distance
    // across it.
    assertTrue(TrackingStore.read(phone.app).getBoolean("forceBreak"));
    car(false);
    // Twelve seconds without the car outlasts the grace. The service stops and the trip moves to
    // the pending queue with its id and distance.
    drive(12_000, false);
    assertNull(phone.service());
    JSONArray pending = phone.call("pendingTrips", U1).getJSONObject("data").getJSONArray("trips");
    assertEquals(trip.getString("id"), pending.getJSONObject(0).getString("id"));
    assertEquals(300, pending.getJSONObject(0).getDouble("distance"), 5);
  }

  @Test public void carRefusalsAreKeptForTheStatus() throws Exception {
    configured();
    // Without background location the connect starts nothing and leaves its reason for
    // automationStatus.
    shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    car(true);
    assertEquals("Permite localizarea Tot timpul pentru pornire automată.", status().getString("error"));
    shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // A stopped manual trip still held in the store blocks automatic start until it is saved or
    // cleared.
    phone.agree("start", TripJobsTest.TRIP);
    phone.call("stop", U1);
    car(true);
    assertEquals("Salvează traseul manual înainte de pornirea automată.", status().getString("error"));
    assertFalse(TrackingStore.read(phone.app).optBoolean("automatic"));
  }

  @Test public void carCheckEndsTheTripWhenTheCarIsNoLongerConnected() throws Exception {
    configured();
    car(true);
    // While the car stays on A2DP the periodic check keeps the trip. Once the car is gone, 12 s
    // later the trip has ended and the service is down.
    drive(12_000, true);
    assertTrue(TrackingStore.read(phone.app).getBoolean("active"));
    drive(12_000, false);
    assertFalse(TrackingStore.read(phone.app).getBoolean("active"));
    assertNull(phone.service());
  }

  @Test public void stoppedTripsWaitUntilAcknowledgedAndHoldTheirCarsMileage() throws Exception {
    configured();
    car(true);
    fixes(4, 44.4);
    phone.call("stop", U1);
    JSONArray pending = phone.call("pendingTrips", U1).getJSONObject("data").getJSONArray("trips");
    assertEquals(1, pending.length());
    // While the trip is pending, the baseline update is ignored, so the queued trip keeps the
    // mileage it started from.
    phone.call("updateAutomationVehicle", "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"baseline\":1300}");
    assertEquals(1000, status().getJSONArray("bindings").getJSONObject(0).getInt("baseline"));
    phone.call("acknowledgeTrips", "{\"ownerId\":\"u1\",\"ids\":[\"" + pending.getJSONObject(0).getString("id") + "\"]}");
    assertEquals(0, status().getInt("pendingCount"));
    // Acknowledging removes the trip from the queue and from the store.
    assertFalse(TrackingStore.read(phone.app).has("id"));
    phone.call("updateAutomationVehicle", "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"baseline\":1300}");
    assertEquals(1300, status().getJSONArray("bindings").getJSONObject(0).getInt("baseline"));
    // The user stopped the trip: the car's next connect starts none until it has disconnected once.
    car(true);
    assertFalse(TrackingStore.read(phone.app).has("id"));
    car(false);
    car(true);
    assertTrue(TrackingStore.read(phone.app).getBoolean("active"));
  }
}
