/*
 * Exercises manual trips and the page's update and settings openers, calling the plugin by name
 * over the bridge through a fresh Phone per test. Start flows go either through agree or step by
 * step through tap and permissions. Trip state is checked both in the bridge's replies and in
 * TrackingStore. The service's presence is checked with phone.service() and
 * TrackingService.running. AutoDriveJobsTest shares TRIP and U1.
 */
package ro.melvotia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manual trip's jobs and the page's two openers, from the app's start through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
  /**
   * TRIP is trip t1 for owner u1 and vehicle v1 with baseline 1000. U1 holds the owner-only
   * options that snapshot, stop and clear take.
   */
  static final String TRIP = "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"id\":\"t1\",\"baseline\":1000}", U1 = "{\"ownerId\":\"u1\"}";

  @Test public void appStartsAndReportsTheManifestVersion() throws Exception {
    JSONObject reply = new Phone().call("appVersion", "{}");
    // Version name and code as the test build's manifest gives them.
    assertEquals("1.0", reply.getJSONObject("data").getString("version"));
    assertEquals(1, reply.getJSONObject("data").getInt("versionCode"));
  }

  @Test public void updateOpensOnlyTheAppsApkAndNotDuringATrip() throws Exception {
    Phone phone = new Phone();
    String apk = "https://downloads.example/downloads/MelvoTia-2.10.1.apk";
    assertNull(Phone.error(phone.call("openAndroidUpdate", "{\"url\":\"" + apk + "\"}")));
    // The accepted link opens as a browsable ACTION_VIEW intent carrying the same URL.
    Intent browser = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(apk, browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // Each is refused: plain http, another host, and a version with a letter in it.
    for (String url : new String[] {"http://downloads.example/downloads/MelvoTia-2.apk", "https://evil.example/downloads/MelvoTia-2.apk", "https://downloads.example/downloads/MelvoTia-2a.apk"})
      assertEquals(url, "Invalid update URL", Phone.error(phone.call("openAndroidUpdate", "{\"url\":\"" + url + "\"}")));
    phone.agree("start", TRIP);
    // With a trip running, the update is refused.
    assertEquals("Stop and save GPS before installing an update", Phone.error(phone.call("openAndroidUpdate", "{\"url\":\"" + apk + "\"}")));
  }

  @Test public void startAsksOnceThenStoresTheTripAndStartsGps() throws Exception {
    Phone phone = new Phone();
    // agree taps through the disclosure and the permission requests before the trip is stored.
    JSONObject reply = phone.agree("start", TRIP);
    JSONObject trip = reply.getJSONObject("data");
    assertEquals("t1", trip.getString("id"));
    assertEquals(1000, trip.getInt("baseline"));
    assertTrue(trip.getBoolean("active"));
    assertEquals(0, trip.getJSONArray("points").length());
    assertNotNull(phone.service());
    assertTrue(TrackingService.running);
    // The disclosure was accepted: the next start goes on without it.
    phone.call("stop", U1);
    // Succeeds at once: nothing is asked, so the reply comes back from call itself.
    assertTrue(phone.call("start", TRIP).getBoolean("success"));
  }

  @Test public void startRefusals() throws Exception {
    Phone phone = new Phone();
    // The first start shows the disclosure. Declining it ends the call with this code.
    assertNull(phone.call("start", TRIP));
    phone.tap(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("LOCATION_CONSENT_CANCELLED", phone.reply().getJSONObject("error").getString("code"));
    assertNull(phone.call("start", TRIP));
    // Continue is remembered from here on, so later starts go straight to the permission requests.
    phone.tap(AlertDialog.BUTTON_POSITIVE);
    // Denying the first request, precise location, refuses the start.
    phone.permissions(false);
    assertEquals("Permite locația precisă pentru a porni GPS-ul.", Phone.error(phone.reply()));
    phone.call("start", TRIP);
    phone.permissions(true);
    // Location is granted now; the second request, notifications, is denied.
    phone.permissions(false);
    assertEquals("Permite notificările pentru controlul GPS din fundal.", Phone.error(phone.reply()));
    // With GPS off, the start fails once the notification permission, the only one still missing,
    // is granted.
    shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    phone.call("start", TRIP);
    phone.permissions(true);
    assertEquals("Activează GPS-ul telefonului.", Phone.error(phone.reply()));
    // None of the refused starts stored a trip.
    assertFalse(TrackingStore.read(phone.app).has("id"));
  }

  @Test public void startConflictRules() throws Exception {
    Phone phone = new Phone();
    phone.agree("start", TRIP);
    // Another owner cannot start while u1's trip is active.
    assertEquals("O altă urmărire este deja activă pe acest dispozitiv.",
        Phone.error(phone.call("start", "{\"ownerId\":\"u2\",\"vehicleId\":\"v2\",\"id\":\"t2\",\"baseline\":5}")));
    // The same id resumes; a stopped trip under another id must be saved or cleared first.
    phone.call("stop", U1);
    JSONObject resumed = phone.call("start", TRIP).getJSONObject("data");
    assertTrue(resumed.getBoolean("active"));
    assertFalse(resumed.has("endedAt"));
    phone.call("stop", U1);
    assertEquals("Salvează sau șterge traseul existent înainte de altă urmărire.",
        Phone.error(phone.call("start", "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"id\":\"t9\",\"baseline\":1000}")));
    // A finished automatic trip with distance waits to sync; one without distance gives way.
    TrackingStore.write(phone.app, new JSONObject().put("id", "a1").put("ownerId", "u1").put("automatic", true).put("distance", 120));
    assertEquals("Traseul automat așteaptă sincronizarea. Deschide AutoDrive.", Phone.error(phone.call("start", TRIP)));
    TrackingStore.write(phone.app, new JSONObject().put("id", "a1").put("ownerId", "u1").put("automatic", true).put("distance", 0));
    // A finished automatic trip with zero distance is replaced by the new manual one.
    assertEquals("t1", phone.call("start", TRIP).getJSONObject("data").getString("id"));
    phone.call("stop", U1);
    phone.call("clear", U1);
    // A negative baseline makes the trip invalid, checked once the store is empty.
    assertEquals("Invalid trip", Phone.error(phone.call("start", "{\"ownerId\":\"u1\",\"vehicleId\":\"v1\",\"id\":\"t1\",\"baseline\":-1}")));
  }

  @Test public void gpsRecordsGoodFixesUntilTheNotificationStopsIt() throws Exception {
    Phone phone = new Phone();
    phone.agree("start", TRIP);
    Notification notification = shadowOf(phone.service()).getLastForegroundNotification();
    assertEquals("Oprește GPS", notification.actions[0].title.toString());
    phone.fix(44.4000, 26.1, 10, 10);
    phone.later(5000);
    phone.fix(44.4005, 26.1, 10, 10);
    phone.later(5000);
    phone.fix(44.4010, 26.1, 80, 10); // too inaccurate
    JSONObject trip = TrackingStore.read(phone.app);
    // Two points 5 s apart and 0.0005° of latitude apart, about 55.6 m.
    assertEquals(2, trip.getJSONArray("points").length());
    assertEquals(55.6, trip.getDouble("distance"), 0.5);
    // The notification's stop action ends both the service and the trip.
    notification.actions[0].actionIntent.send();
    phone.idle();
    assertNull(phone.service());
    assertFalse(TrackingStore.read(phone.app).getBoolean("active"));
  }

  @Test public void gpsTurnedOffEndsTheTrip() throws Exception {
    Phone phone = new Phone();
    phone.agree("start", TRIP);
    shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // idle lets the provider change reach the service, which ends the trip with endedAt and stops.
    phone.idle();
    assertFalse(TrackingService.running);
    assertTrue(TrackingStore.read(phone.app).has("endedAt"));
  }

  @Test public void snapshotShowsOnlyTheCallersTripAndRestartsGps() throws Exception {
    Phone phone = new Phone();
    assertEquals(0, phone.call("snapshot", U1).getJSONObject("data").length());
    phone.agree("start", TRIP);
    // Another owner's snapshot is an empty object.
    assertEquals(0, phone.call("snapshot", "{\"ownerId\":\"u2\"}").getJSONObject("data").length());
    phone.service().stopSelf(); // Android ended it
    phone.idle();
    // A snapshot of an active trip restarts the service that was ended.
    assertEquals("t1", phone.call("snapshot", U1).getJSONObject("data").getString("id"));
    assertNotNull(phone.service());
    assertTrue(TrackingService.running);
  }

  @Test public void stopEndsOnlyTheCallersTrip() throws Exception {
    Phone phone = new Phone();
    phone.agree("start", TRIP);
    // Another owner's stop returns empty data and leaves u1's trip running.
    assertTrue(phone.call("stop", "{\"ownerId\":\"u2\"}").getJSONObject("data").length() == 0);
    assertTrue(TrackingStore.read(phone.app).getBoolean("active"));
    JSONObject stopped = phone.call("stop", U1).getJSONObject("data");
    assertFalse(stopped.getBoolean("active"));
    assertTrue(stopped.has("endedAt"));
    assertNull(phone.service());
  }

  @Test public void clearForgetsAStoppedTripOnly() throws Exception {
    Phone phone = new Phone();
    phone.agree("start", TRIP);
    // Clearing is refused while GPS runs.
    assertEquals("Stop GPS before clearing", Phone.error(phone.call("clear", U1)));
    phone.call("stop", U1);
    assertNull(Phone.error(phone.call("clear", U1)));
    assertEquals(0, phone.call("snapshot", U1).getJSONObject("data").length());
  }

  @Test public void locationSettingsOpenTheAppsPage() throws Exception {
    Phone phone = new Phone();
    phone.call("openLocationSettings", "{}");
    Intent settings = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The intent opens this app's own details page.
    assertEquals("package:ro.melvotia.garage", settings.getDataString());
  }
}
