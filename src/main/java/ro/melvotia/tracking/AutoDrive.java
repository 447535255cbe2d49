/*
 * Keeps automatic-trip state in a private preferences file: car bindings keyed by uppercase
 * Bluetooth address, a queue of finished automatic trips per owner, the current owner, per-address
 * suppression flags and an error message. Bluetooth events enter through connection. On connect it
 * starts an automatic trip in TrackingStore and launches TrackingService. On disconnect it arms a
 * stop deadline. Finished trips are added with enqueue and removed by id with acknowledge.
 * configure, updateBaseline and disable maintain the bindings. All methods that change state
 * except suppress lock on TrackingStore.class.
 */
package ro.melvotia.tracking;

import android.Manifest;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AutoDrive {
  /**
   * Milliseconds from a car disconnect to the stopAt time, which is checked both here and by
   * TrackingService's deadline loop.
   */
  static final long STOP_DELAY = 10_000;
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("melvotia-auto-drive", Context.MODE_PRIVATE); }
  /**
   * Maps uppercase address to a binding with address, ownerId, vehicleId, baseline and enabled.
   * Missing or unparsable data reads as no bindings, and the pending queues behave the same way.
   */
  static JSONObject bindings(Context context) { try { return new JSONObject(prefs(context).getString("bindings", "{}")); } catch (Exception error) { return new JSONObject(); } }
  static JSONArray pending(Context context, String owner) { try { return new JSONArray(prefs(context).getString("pending-" + owner, "[]")); } catch (Exception error) { return new JSONArray(); } }
  /**
   * Only automatic trips with positive distance are queued, and an id already in the queue is
   * skipped. The queued copy has its points emptied, and a failed commit throws instead of
   * dropping the trip silently.
   */
  static void enqueue(Context context, JSONObject trip) throws JSONException { synchronized (TrackingStore.class) {
    if (!trip.optBoolean("automatic") || trip.optDouble("distance") <= 0) return; String owner = trip.optString("ownerId"); JSONArray list = pending(context, owner);
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("id").equals(trip.optString("id"))) return; JSONObject copy = new JSONObject(trip.toString()); copy.put("points", new JSONArray()); list.put(copy);
  if (!prefs(context).edit().putString("pending-" + owner, list.toString()).commit()) throw new IllegalStateException("Unable to queue GPS trip"); } }
  static void acknowledge(Context context, String owner, JSONArray ids) throws JSONException { synchronized (TrackingStore.class) {
    JSONArray list = pending(context, owner), keep = new JSONArray();
    for (int i = 0; i < list.length(); i++) { JSONObject trip = list.getJSONObject(i); boolean found = false; for (int j = 0; j < ids.length(); j++) if (trip.optString("id").equals(ids.getString(j))) found = true; if (!found) keep.put(trip); }
    if (!prefs(context).edit().putString("pending-" + owner, keep.toString()).commit()) throw new IllegalStateException("Unable to acknowledge GPS trips");
    // If the trip still in TrackingStore belongs to this owner, is no longer active and is among
    // the acknowledged ids, it is cleared too.
    JSONObject active = TrackingStore.read(context); if (owner.equals(active.optString("ownerId")) && !active.optBoolean("active")) for (int i = 0; i < ids.length(); i++) if (active.optString("id").equals(ids.getString(i))) TrackingStore.clearOwner(context, owner);
  } }
  /**
   * Requires a well-formed address, non-empty ownerId and vehicleId, and a baseline of zero or
   * more; a missing baseline defaults to -1 and is rejected.
   */
  static void configure(Context context, JSONObject binding) throws JSONException { synchronized (TrackingStore.class) {
    JSONObject all = bindings(context); String address = binding.getString("address").toUpperCase(Locale.ROOT);
    if (!CarIdentity.valid(address) || binding.optString("ownerId").isEmpty() || binding.optString("vehicleId").isEmpty() || binding.optInt("baseline", -1) < 0) throw new IllegalArgumentException("Invalid car association");
    // Refused while any trip in TrackingStore is active, manual or automatic.
    if (TrackingStore.read(context).optBoolean("active")) throw new IllegalStateException("Stop the current trip before changing car associations");
    binding.put("address", address);
    JSONObject existing = all.optJSONObject(address);
  // Another owner's enabled binding for this address blocks the change; a disabled one is
  // overwritten.
  if (existing != null && existing.optBoolean("enabled") && !existing.optString("ownerId").equals(binding.optString("ownerId"))) throw new IllegalStateException("Bluetooth already associated with another account");
    for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
      String key = keys.next(); JSONObject old = all.optJSONObject(key);
    // Keeps one address per owner and vehicle by disabling any other address bound to the same
    // pair. The new binding's enabled flag comes from the caller, and connection ignores bindings
    // without it.
    if (old != null && old.optString("ownerId").equals(binding.optString("ownerId")) && old.optString("vehicleId").equals(binding.optString("vehicleId")) && !key.equals(address)) old.put("enabled", false);
    } all.put(address, binding);
    // Also stores this owner as the current owner, which connection requires bindings to match,
    // and clears any stored error.
    if (!prefs(context).edit().putString("bindings", all.toString()).putString("owner", binding.getString("ownerId")).remove("error").commit()) throw new IllegalStateException("Unable to persist car association");
  } }
  static void updateBaseline(Context context, String owner, String vehicle, int odometer) throws JSONException { synchronized (TrackingStore.class) {
    // The baseline is not moved while this vehicle has an active trip or any queued trip.
    JSONObject active = TrackingStore.read(context); if (active.optBoolean("active") && vehicle.equals(active.optString("vehicleId"))) return;
    JSONArray queued = pending(context, owner); for (int i = 0; i < queued.length(); i++) if (vehicle.equals(queued.getJSONObject(i).optString("vehicleId"))) return; JSONObject all = bindings(context); for (Iterator<String> keys = all.keys(); keys.hasNext(); ) { JSONObject binding = all.getJSONObject(keys.next()); if (owner.equals(binding.optString("ownerId")) && vehicle.equals(binding.optString("vehicleId"))) binding.put("baseline", odometer); }
    prefs(context).edit().putString("bindings", all.toString()).apply();
  } }
  /**
   * connection won't auto-start a trip for this address until a disconnect event for it clears the
   * flag.
   */
  static void suppress(Context context) { JSONObject active = TrackingStore.read(context); if (active.optBoolean("automatic")) prefs(context).edit().putBoolean("suppressed-" + active.optString("address"), true).apply(); }
  /**
   * A null vehicle disables all of the owner's bindings. On API 26 and above each one is also
   * disassociated from CompanionDeviceManager, ignoring failures. A matching active automatic trip
   * is stopped along with the service.
   */
  static void disable(Context context, String owner, String vehicle) throws JSONException { synchronized (TrackingStore.class) {
    JSONObject all = bindings(context); CompanionDeviceManager manager = Build.VERSION.SDK_INT >= 26 ? context.getSystemService(CompanionDeviceManager.class) : null;
    for (Iterator<String> keys = all.keys(); keys.hasNext(); ) { String address = keys.next(); JSONObject binding = all.getJSONObject(address); if (!owner.equals(binding.optString("ownerId")) || (vehicle != null && !vehicle.equals(binding.optString("vehicleId")))) continue; binding.put("enabled", false); if (manager != null) try { manager.disassociate(address); } catch (Exception ignored) {} }
    prefs(context).edit().putString("bindings", all.toString()).apply();
    JSONObject active = TrackingStore.read(context); if (active.optBoolean("automatic") && active.optBoolean("active") && owner.equals(active.optString("ownerId")) && (vehicle == null || vehicle.equals(active.optString("vehicleId")))) { TrackingStore.stop(context); context.stopService(new Intent(context, TrackingService.class)); TrackingService.running = false; }
    if (vehicle == null && owner.equals(prefs(context).getString("owner", ""))) prefs(context).edit().remove("owner").apply();
  } }
  /**
   * On disconnect it clears the address's suppression flag. For this car's running trip without a
   * stopAt, it records bluetoothConnected false, stopAt as now plus STOP_DELAY, and snapshots of
   * distance and points. Any exception resets running, stops the stored trip and stores an error.
   */
  static void connection(Context context, String address, boolean connected) { synchronized (TrackingStore.class) { try {
    // Ignores malformed addresses, unknown or disabled bindings, and bindings whose owner differs
    // from the current owner set by configure.
    if (!CarIdentity.valid(address)) return; String normalizedAddress = address.toUpperCase(Locale.ROOT); JSONObject binding = bindings(context).optJSONObject(normalizedAddress); if (binding == null || !binding.optBoolean("enabled") || !CarIdentity.matches(binding.optString("address"), normalizedAddress, binding.optString("ownerId"), prefs(context).getString("owner", ""), binding.optString("vehicleId"))) return;
    JSONObject trip = TrackingStore.read(context);
    // A trip past its deadline is stopped first. For example, a disconnect at t sets stopAt to
    // t+10000, so a connect at t+12000 ends that trip and may start a fresh one below.
    if (trip.optBoolean("automatic") && trip.optBoolean("active") && trip.optLong("stopAt") > 0 && System.currentTimeMillis() >= trip.optLong("stopAt")) { trip = TrackingStore.stop(context); context.stopService(new Intent(context, TrackingService.class)); TrackingService.running = false; }
    // A trip still active while running is false, as after onDestroy, gets its service restarted.
    if (trip.optBoolean("active") && !TrackingService.running) { TrackingService.running = true; if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(new Intent(context, TrackingService.class)); else context.startService(new Intent(context, TrackingService.class)); }
    boolean activeForCar = trip.optBoolean("automatic") && binding.optString("ownerId").equals(trip.optString("ownerId")) && binding.optString("vehicleId").equals(trip.optString("vehicleId")) && normalizedAddress.equalsIgnoreCase(trip.optString("address")) && trip.optBoolean("active") && TrackingService.running;
    // Reconnecting to the running trip's car cancels the pending stop by removing the disconnect
    // fields, and sets forceBreak if a disconnect occurred. Otherwise a new trip starts only if
    // all of these hold: the address isn't suppressed, the service isn't running, background
    // location is granted on API 29 and above, fewer than 200 trips are queued, and no manual trip
    // is stored. It begins at distance 0, awaiting motion, with the binding's baseline.
    if (connected) { if (activeForCar) { if (trip.has("disconnectedAt")) trip.put("forceBreak", true); trip.put("bluetoothConnected", true); trip.remove("stopAt"); trip.remove("disconnectedAt"); trip.remove("disconnectDistance"); trip.remove("disconnectPoints"); TrackingStore.write(context, trip); return; } if (prefs(context).getBoolean("suppressed-" + normalizedAddress, false)) return; if (TrackingService.running) return; if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) { prefs(context).edit().putString("error", "Permite localizarea Tot timpul pentru pornire automată.").apply(); return; } if (pending(context, binding.getString("ownerId")).length() >= 200) { prefs(context).edit().putString("error", "Deschide MelvoTia pentru a sincroniza traseele.").apply(); return; } if (trip.has("id") && !trip.optBoolean("automatic")) { prefs(context).edit().putString("error", "Salvează traseul manual înainte de pornirea automată.").apply(); return; } long now = System.currentTimeMillis(); TrackingStore.write(context, new JSONObject().put("id", UUID.randomUUID().toString()).put("ownerId", binding.getString("ownerId")).put("vehicleId", binding.getString("vehicleId")).put("baseline", binding.getInt("baseline")).put("startedAt", now).put("updatedAt", now).put("distance", 0).put("active", true).put("automatic", true).put("awaitingMotion", true).put("bluetoothConnected", true).put("bluetoothConnectionAt", now).put("address", normalizedAddress).put("points", new JSONArray())); prefs(context).edit().remove("error").apply(); TrackingService.running = true; if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(new Intent(context, TrackingService.class)); else context.startService(new Intent(context, TrackingService.class)); }
    else { prefs(context).edit().remove("suppressed-" + normalizedAddress).apply(); if (activeForCar && trip.optLong("stopAt") == 0) { long now = System.currentTimeMillis(); trip.put("bluetoothConnected", false).put("stopAt", now + STOP_DELAY).put("disconnectedAt", now).put("disconnectDistance", trip.optDouble("distance")).put("disconnectPoints", new JSONArray(trip.optJSONArray("points").toString())); TrackingStore.write(context, trip); } }
  } catch (Exception error) { TrackingService.running = false; try { TrackingStore.stop(context); } catch (Exception ignored) {} prefs(context).edit().putString("error", "Pornirea automată a fost oprită de telefon. Deschide MelvoTia.").apply(); } } }
}
