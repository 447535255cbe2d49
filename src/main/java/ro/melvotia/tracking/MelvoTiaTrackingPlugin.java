/*
 * Exposes native tracking features to a Capacitor web app: trip GPS recording, in-app update
 * hand-off, Bluetooth listing and car association for automatic tracking, with all trip and
 * automation state kept through the TrackingStore and AutoDrive helpers. Start and
 * configureAutomation first pass a one-time background location disclosure, then a chain of
 * permission callbacks, each of which either rejects the call or moves it to the next step. Trip
 * state is partitioned by the caller's ownerId, and most methods compare it with the stored
 * ownerId before acting. Car association keeps one pending call in a field until the system
 * chooser returns.
 */
package ro.melvotia.tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The aliases declared here are the names passed to getPermissionState and
 * requestPermissionForAlias below; the location alias covers both fine and coarse location, so it
 * reads as granted only under the Capacitor rules for grouped permissions.
 */
@CapacitorPlugin(name = "MelvoTiaTracking", permissions = {
    @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
    @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
    @Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT)
})
public class MelvoTiaTrackingPlugin extends Plugin {
    // Holds the call waiting for the association chooser result; while non-null,
    // configureAutomation rejects new attempts, and the chooser callback, onFailure, the catch
    // block and handleOnDestroy reset it to null.
    private PluginCall pairing;
    // Registered lazily on the first association that needs it and reused afterwards, so one
    // registry key stays bound to one callback that reads the current pairing field.
    private ActivityResultLauncher<IntentSenderRequest> chooser;

    @PluginMethod public void appVersion(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("version", info.versionName);
            // On API 28 and later the long version code is read; older devices use the int field,
            // which the ternary widens to long, so the JS side sees a number in both cases.
            result.put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
            call.resolve(result);
        } catch (Exception e) { call.reject("Unable to read app version", e); }
    }

    @PluginMethod public void openAndroidUpdate(PluginCall call) {
        try {
            String message;
            // An active trip blocks the update because installing replaces the running app;
            // optBoolean yields false when the stored state has no active key, so an empty store
            // lets the URL check run.
            if (TrackingStore.read(getContext()).optBoolean("active")) message = "Stop and save GPS before installing an update";
            else {
                // Only an https URL on the expected host passes, with a path of the form
                // /downloads/MelvoTia-<digits and dots>.apk. A missing url parses with no scheme
                // and is rejected.
                Uri url = Uri.parse(call.getString("url", ""));
                // The path pattern accepts only digits and dots as the version, so a version like
                // 1.4.0 passes while 1.4.0-beta or an extra path segment fails.
                if (!"https".equals(url.getScheme()) || !"downloads.example".equals(url.getHost()) ||
                    url.getPath() == null || !url.getPath().matches("/downloads/MelvoTia-[0-9.]+\\.apk")) message = "Invalid update URL";
                else {
                    // Adding CATEGORY_BROWSABLE limits the view intent to activities that accept
                    // browser-style links, so the download is handed to whatever browser or
                    // handler claims https URLs.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
                    call.resolve();
                    return;
                }
            }
            // Reached for both the active-trip and the invalid-URL cases, with the message chosen
            // above.
            call.reject(message);
        } catch (Exception e) { call.reject("Unable to open Android installer", e); }
    }

    private boolean owned(PluginCall call, JSONObject state) {
        // An empty or missing ownerId in the call equals the empty string optString returns for a
        // state without ownerId, so an owner-less state counts as owned by a caller that sends no
        // owner.
        return call.getString("ownerId", "").equals(state.optString("ownerId"));
    }

    @PluginMethod public void snapshot(PluginCall call) {
        // A state without an id, or one whose ownerId differs from the caller's, resolves as an
        // empty object rather than an error, so callers treat both as no trip.
        JSONObject state = TrackingStore.forOwner(getContext(), call.getString("ownerId", ""));
        if (!state.has("id") || !owned(call, state)) { call.resolve(new JSObject()); return; }
        try {
            // A state marked active while the running flag is false means recording should be
            // going but the service is not, so it is started again before the state is returned.
            if (state.optBoolean("active") && !TrackingService.running) {
                if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(new Intent(getContext(), TrackingService.class));
                else getContext().startService(new Intent(getContext(), TrackingService.class));
            }
            // The stored JSON is copied into a JSObject by reparsing its text, and a parse failure
            // lands in the catch as invalid saved state.
            call.resolve(new JSObject(state.toString()));
        } catch (Exception e) { call.reject("Invalid saved GPS state", e); }
    }

    // Shows the background location disclosure once; returns true only when it was already accepted.
    private boolean locationDisclosure(PluginCall call, boolean automation) {
        // The consent flag lives in its own preferences file; clearing it makes the dialog appear
        // again on the next start or configureAutomation.
        SharedPreferences prefs = getContext().getSharedPreferences("melvotia-location-consent", Context.MODE_PRIVATE);
        if (prefs.getBoolean("disclosed-v1", false)) return true;
        getActivity().runOnUiThread(() -> {
            // The dialog text is English only when the first device locale is English; every other
            // language gets the Romanian text.
            boolean en = getContext().getResources().getConfiguration().getLocales().get(0).getLanguage().equals("en");
            new AlertDialog.Builder(getActivity())
                .setTitle(en ? "Location in the background" : "Localizarea în fundal")
                .setMessage(en ?
                    "MelvoTia collects location data to record your route, calculate driving distance and run AutoDrive, even when the app is closed or not in use. Tracking starts only when you press Start GPS or enable AutoDrive for your car. Route coordinates stay on this device; distance and trip times sync to your account when the app is reopened. You can stop GPS from the app or its notification and disable AutoDrive. Location is not used for advertising." :
                    "MelvoTia colectează date de locație pentru înregistrarea traseului, calcularea distanței și AutoDrive, inclusiv când aplicația este închisă sau nu este utilizată. Urmărirea pornește doar când apeși Pornește GPS sau activezi AutoDrive pentru mașina ta. Coordonatele traseului rămân pe dispozitiv; distanța și orele călătoriei se sincronizează în cont când redeschizi aplicația. Poți opri GPS-ul din aplicație sau notificare și poți dezactiva AutoDrive. Locația nu este folosită pentru publicitate.")
                .setPositiveButton(en ? "Continue" : "Continuă", (_dialog, _which) -> {
                    getContext().getSharedPreferences("melvotia-location-consent", Context.MODE_PRIVATE)
                        .edit().putBoolean("disclosed-v1", true).apply();
                    // The automation flag picks which entry point the call re-enters after
                    // consent, so each path resumes where it left off.
                    if (automation) configureAutomation(call); else start(call);
                })
                .setNegativeButton(en ? "Not now" : "Nu acum", (_dialog, _which) ->
                    call.reject(en ? "Location setup cancelled." : "Configurarea locației a fost anulată.", "LOCATION_CONSENT_CANCELLED"))
                .setOnCancelListener(_dialog -> call.reject("Location setup cancelled.", "LOCATION_CONSENT_CANCELLED"))
                .show();
        });
        // The Continue handler writes the consent flag before calling start or configureAutomation
        // again. That second call then passes the consent check and goes on, instead of showing the
        // dialog a second time. Returning false here tells the caller to stop, because the call is
        // settled later by the dialog buttons.
        return false;
    }

    @PluginMethod public void start(PluginCall call) {
        if (!locationDisclosure(call, false)) return;
        // When location is not yet granted, Capacitor saves the call and later invokes
        // permissionResult with it; otherwise the same method is called directly, so both paths
        // share one check.
        if (getPermissionState("location") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "permissionResult");
        else permissionResult(call);
    }

    @PermissionCallback private void permissionResult(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) { call.reject("Permite locația precisă pentru a porni GPS-ul."); return; }
        // Notification permission is needed only from API 33, where posting the foreground service
        // notification requires it; older versions go straight to tracking.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) requestPermissionForAlias("notifications", call, "notificationResult");
        else beginTracking(call);
    }

    @PermissionCallback private void notificationResult(PluginCall call) {
        if (getPermissionState("notifications") != PermissionState.GRANTED) { call.reject("Permite notificările pentru controlul GPS din fundal."); return; }
        beginTracking(call);
    }

    private void beginTracking(PluginCall call) {
        try {
            LocationManager locations = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Tracking refuses to start when the GPS provider is switched off, since network-only
            // location would not give a route.
            if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) { call.reject("Activează GPS-ul telefonului."); return; }
            JSONObject active = TrackingStore.read(getContext());
            // Only one active trip is allowed per device: an active trip from another owner blocks
            // this one, while an active trip of the same owner continues below.
            if (active.optBoolean("active") && !owned(call, active)) { call.reject("O altă urmărire este deja activă pe acest dispozitiv."); return; }
            JSONObject trip = TrackingStore.forOwner(getContext(), call.getString("ownerId", ""));
            // An automatic trip that has stopped is either waiting for sync or empty. optDouble
            // returns NaN for a missing distance and NaN > 0 is false, so a trip with no distance
            // or distance 0 is discarded, while distance 12.5 rejects the call until AutoDrive
            // syncs it.
            if (trip.optBoolean("automatic") && !trip.optBoolean("active")) {
                if (trip.optDouble("distance") > 0) { call.reject("Traseul automat așteaptă sincronizarea. Deschide AutoDrive."); return; }
                TrackingStore.clearOwner(getContext(), call.getString("ownerId", "")); trip = new JSONObject();
            }
            if (trip.has("id")) {
                // Resuming needs both the same owner and the same trip id as the call; a different
                // id means another unsaved trip exists and must be saved or deleted first.
                if (!owned(call, trip) || !trip.optString("id").equals(call.getString("id"))) { call.reject("Salvează sau șterge traseul existent înainte de altă urmărire."); return; }
                // Removing endedAt and setting active reopens the stopped trip so new points
                // extend the same record.
                trip.put("active", true); trip.remove("endedAt"); TrackingStore.write(getContext(), trip);
            } else {
                String ownerId = call.getString("ownerId"); String vehicleId = call.getString("vehicleId");
                String id = call.getString("id"); Integer baseline = call.getInt("baseline");
                // Each field is required for a new trip; an empty vehicleId still passes, but
                // ownerId must be non-empty and baseline must be at least 0, so baseline 0 is
                // accepted and -1 or a missing value rejects.
                if (ownerId == null || ownerId.isEmpty() || vehicleId == null || id == null || baseline == null || baseline < 0) { call.reject("Invalid trip"); return; }
                TrackingStore.write(getContext(), new JSONObject()
                    .put("id", id).put("ownerId", ownerId).put("vehicleId", vehicleId)
                    .put("baseline", baseline).put("startedAt", System.currentTimeMillis()).put("updatedAt", System.currentTimeMillis()).put("distance", 0)
                    .put("active", true).put("points", new JSONArray()));
            }
            // This is set before the service starts so that the snapshot below sees the service as
            // running and does not start it a second time.
            TrackingService.running = true;
            // From API 26 a background start needs startForegroundService, which obliges the
            // service to post its notification soon after starting.
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(new Intent(getContext(), TrackingService.class));
            else getContext().startService(new Intent(getContext(), TrackingService.class));
            // Snapshot re-reads the saved state and resolves the call with it; since running is
            // already true it does not start the service again.
            snapshot(call);
        } catch (Exception e) {
            // On any failure the running flag is reset and the stored trip is stopped, so a
            // half-started trip is not left marked active.
            TrackingService.running = false;
            try { TrackingStore.stop(getContext()); } catch (Exception ignored) {}
            call.reject("Nu s-a putut porni urmărirea GPS.", e);
        }
    }

    @PluginMethod public void stop(PluginCall call) {
        JSONObject existing = TrackingStore.read(getContext());
        // When the stored trip belongs to the caller, AutoDrive is suppressed before stopping so
        // the manual stop is not followed straight away by an automatic restart.
        if (owned(call, existing)) AutoDrive.suppress(getContext());
        // A trip of another owner is left running; the caller only gets its own snapshot back.
        // When nothing is stored, the stop below still runs.
        if (existing.has("id") && !owned(call, existing)) { snapshot(call); return; }
        // The store is marked stopped before the service is stopped, and the final snapshot
        // returns the ended state to the caller.
        try { TrackingStore.stop(getContext()); getContext().stopService(new Intent(getContext(), TrackingService.class)); snapshot(call); }
        catch (Exception e) { call.reject("Unable to stop GPS", e); }
    }

    @PluginMethod public void clear(PluginCall call) {
        // An active trip must be stopped first; clearing is allowed for an inactive trip or when
        // the owner has no saved trip.
        if (TrackingStore.forOwner(getContext(), call.getString("ownerId", "")).optBoolean("active")) { call.reject("Stop GPS before clearing"); return; }
        try {
            TrackingStore.clearOwner(getContext(), call.getString("ownerId", ""));
            call.resolve();
        } catch (Exception e) { call.reject("Unable to clear GPS trip", e); }
    }

    @PluginMethod public void automationStatus(PluginCall call) {
        try {
            String owner = call.getString("ownerId", "");
            JSONObject all = AutoDrive.bindings(getContext());
            JSONArray bindings = new JSONArray();
            // Bindings are stored as an object keyed by an unshown key; only the values whose
            // ownerId matches the caller are returned, as an array.
            for (java.util.Iterator<String> keys = all.keys(); keys.hasNext();) {
                JSONObject item = all.getJSONObject(keys.next());
                if (owner.equals(item.optString("ownerId"))) bindings.put(item);
            }
            JSObject result = new JSObject();
            // Automation is reported as supported from API 26, the same floor configureAutomation
            // enforces.
            result.put("apiVersion", 4); result.put("platform", "android"); result.put("supported", Build.VERSION.SDK_INT >= 26);
            result.put("bindings", bindings); result.put("pendingCount", AutoDrive.pending(getContext(), owner).length());
            // Below API 29 background location is not a separate permission, so it counts as
            // granted; from 29 the ACCESS_BACKGROUND_LOCATION grant is checked directly.
            result.put("backgroundLocation", Build.VERSION.SDK_INT < 29 || getContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            // The last AutoDrive error string is passed through, defaulting to empty when none is
            // saved.
            result.put("error", AutoDrive.prefs(getContext()).getString("error", ""));
            call.resolve(result);
        } catch (Exception e) { call.reject("Unable to read automation status", e); }
    }

    @PluginMethod public void pairedDevices(PluginCall call) {
        // BLUETOOTH_CONNECT exists only from API 31; on older versions bonded devices can be
        // listed without asking.
        if (Build.VERSION.SDK_INT >= 31 && getPermissionState("bluetooth") != PermissionState.GRANTED) requestPermissionForAlias("bluetooth", call, "pairedPermission");
        else listDevices(call);
    }

    @PermissionCallback private void pairedPermission(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) { call.reject("Permite accesul la dispozitivele Bluetooth."); return; }
        listDevices(call);
    }

    private void listDevices(PluginCall call) {
        try {
            android.bluetooth.BluetoothAdapter adapter = getContext().getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
            JSONArray devices = new JSONArray();
            // A missing or switched-off adapter gives an empty list instead of an error.
            if (adapter != null && adapter.isEnabled()) for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices())
                devices.put(new JSONObject().put("name", device.getName() == null ? "Bluetooth" : device.getName()).put("address", device.getAddress()));
            JSObject result = new JSObject(); result.put("devices", devices); call.resolve(result);
        } catch (Exception e) { call.reject("Unable to list paired devices", e); }
    }

    @PluginMethod public void openLocationSettings(PluginCall call) {
        // Opens this app's system details page, where the user can change location access to allow
        // all the time.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent); call.resolve();
    }

    @PluginMethod public void configureAutomation(PluginCall call) {
        if (!locationDisclosure(call, true)) return;
        // Companion association and background tracking need API 26, so older devices are rejected
        // before any permission is requested.
        if (Build.VERSION.SDK_INT < 26) { call.reject("Pornirea automată necesită Android 8 sau mai nou."); return; }
        // Each missing permission is requested with its own callback, and each callback calls
        // configureAutomation again, so the checks rerun from the top until all pass or one is
        // refused.
        if (getPermissionState("location") != PermissionState.GRANTED) { requestPermissionForAlias("location", call, "autoLocation"); return; }
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) { requestPermissionForAlias("notifications", call, "autoNotifications"); return; }
        if (Build.VERSION.SDK_INT >= 31 && getPermissionState("bluetooth") != PermissionState.GRANTED) { requestPermissionForAlias("bluetooth", call, "autoBluetooth"); return; }
        // Background location cannot be granted from an in-app prompt here; the call is rejected
        // with its own code so the caller can tell this case apart and send the user to settings.
        if (Build.VERSION.SDK_INT >= 29 && getContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Permite localizarea Tot timpul din setările aplicației, apoi reîncearcă.", "BACKGROUND_PERMISSION_REQUIRED"); return;
        }
        if (pairing != null) { call.reject("Asocierea Bluetooth este deja în curs."); return; }
        try {
            String address = call.getString("address", "");
            boolean hasAddress = false;
            // The address must belong to a device already bonded with the phone; an unknown
            // address keeps hasAddress false and is rejected below.
            for (android.bluetooth.BluetoothDevice device : getContext().getSystemService(android.bluetooth.BluetoothManager.class).getAdapter().getBondedDevices()) {
                if (address.equals(device.getAddress())) hasAddress = true;
            }
            // A missing baseline defaults to -1 and is rejected, while 0 is allowed.
            if (!hasAddress || call.getString("ownerId", "").isEmpty() || call.getString("vehicleId", "").isEmpty() || call.getInt("baseline", -1) < 0) {
                call.reject("Selectează mașina și Bluetooth-ul ei din lista de dispozitive asociate."); return;
            }
            CompanionDeviceManager manager = getContext().getSystemService(CompanionDeviceManager.class);
            // If the system already holds an association for this address, the chooser is skipped
            // and the binding is saved directly.
            if (manager.getAssociations().contains(address)) { saveAssociation(call); return; }
            pairing = call;
            if (chooser == null) chooser = getActivity().getActivityResultRegistry().register("melvotia-car-association", new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // The pending call is taken and the field cleared before handling, so a late or
                // repeated result finds null and returns without settling a call twice.
                PluginCall pending = pairing; pairing = null; if (pending == null) return;
                if (result.getResultCode() == android.app.Activity.RESULT_OK) saveAssociation(pending);
                else pending.reject("Asocierea Bluetooth a fost anulată.");
            });
            // The filter matches the exact chosen address and single-device mode asks the system
            // for that device alone rather than a list.
            AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(new BluetoothDeviceFilter.Builder().setAddress(address).build()).setSingleDevice(true).build();
            manager.associate(request, new CompanionDeviceManager.Callback() {
                @Override public void onDeviceFound(android.content.IntentSender sender) {
                    // The chooser is launched on the UI thread because ActivityResultLauncher must
                    // be used from the main thread.
                    getActivity().runOnUiThread(() -> chooser.launch(new IntentSenderRequest.Builder(sender).build()));
                }
                // A failure clears pairing so that a later attempt is not blocked.
                @Override public void onFailure(CharSequence reason) { pairing = null; call.reject("Asocierea Bluetooth nu a reușit."); }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) { pairing = null; call.reject("Asocierea Bluetooth nu a reușit.", e); }
    }

    @PermissionCallback private void autoLocation(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) call.reject("Permite localizarea precisă.");
        else configureAutomation(call);
    }

    @PermissionCallback private void autoNotifications(PluginCall call) {
        if (getPermissionState("notifications") != PermissionState.GRANTED) call.reject("Permite notificările GPS.");
        else configureAutomation(call);
    }

    @PermissionCallback private void autoBluetooth(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) call.reject("Permite accesul Bluetooth.");
        else configureAutomation(call);
    }

    private void saveAssociation(PluginCall call) {
        try {
            AutoDrive.configure(getContext(), new JSONObject()
                .put("ownerId", call.getString("ownerId"))
                .put("vehicleId", call.getString("vehicleId")).put("vehicleName", call.getString("vehicleName", ""))
                .put("baseline", call.getInt("baseline")).put("address", call.getString("address")).put("enabled", true));
            // After saving, the call is resolved with the full automation status, so the caller
            // sees the new binding in the same reply.
            automationStatus(call);
        } catch (Exception e) { call.reject("Nu s-a putut salva asocierea.", e); }
    }

    @PluginMethod public void disableAutomation(PluginCall call) {
        try {
            // The vehicleId is passed without a default, so it may be null when the caller omits
            // it.
            AutoDrive.disable(getContext(), call.getString("ownerId", ""), call.getString("vehicleId"));
            call.resolve();
        } catch (Exception e) { call.reject("Unable to disable automatic tracking", e); }
    }

    @PluginMethod public void pendingTrips(PluginCall call) {
        // Reading pending trips has no try block; any exception from AutoDrive.pending propagates
        // out of the method.
        JSObject result = new JSObject(); result.put("trips", AutoDrive.pending(getContext(), call.getString("ownerId", ""))); call.resolve(result);
    }

    @PluginMethod public void acknowledgeTrips(PluginCall call) {
        try {
            // Missing ids default to an empty array, which acknowledges nothing.
            AutoDrive.acknowledge(getContext(), call.getString("ownerId", ""), call.getArray("ids", new JSArray())); call.resolve();
        } catch (Exception e) { call.reject("Unable to confirm GPS sync", e); }
    }

    @PluginMethod public void updateAutomationVehicle(PluginCall call) {
        try {
            // A missing baseline defaults to 0 here, unlike trip start and association, which
            // reject a missing value.
            AutoDrive.updateBaseline(getContext(), call.getString("ownerId", ""), call.getString("vehicleId", ""), call.getInt("baseline", 0));
            call.resolve();
        } catch (Exception e) { call.reject("Unable to refresh vehicle mileage", e); }
    }

    @Override protected void handleOnDestroy() {
        // The chooser is unregistered and any waiting pairing call is rejected, so the JS side
        // gets an answer when the plugin is destroyed mid-association.
        if (chooser != null) chooser.unregister();
        if (pairing != null) { pairing.reject("Asocierea a fost întreruptă."); pairing = null; }
    }
}
