/*
 * A test harness that stands in for the phone. It builds MainActivity under Robolectric, posts
 * Capacitor bridge messages with a running callbackId, and reads each answer from the last
 * JavaScript the WebView evaluated. Every action ends with idle, which drains the plugin thread,
 * the main thread and any service starts or stops, so tests can assert right after each step. The
 * user's side is played by tap and permissions. Android's side is played by fix, later and the
 * TrackingService controller kept in service.
 */
package ro.melvotia.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ro.melvotia.garage.MainActivity;

/**
 * The phone around the app: starts MainActivity, posts the page's calls through window.androidBridge
 * as its JavaScript does, and plays the user's part (permissions, dialog buttons) and Android's
 * (services that the app starts or stops, GPS fixes).
 */
final class Phone {
  final MainActivity activity;
  final Application app;
  final WebView webView;
  private final MessageHandler bridge;
  /**
   * The last permission request already answered, since Robolectric keeps returning the same last
   * request.
   */
  private ShadowActivity.PermissionsRequest answered;
  /**
   * The one running TrackingService, or null once it has been stopped and destroyed.
   */
  private ServiceController<TrackingService> service;
  /**
   * calls numbers the posted messages and is the callbackId that reply() waits for. starts is the
   * startId passed to each startCommand.
   */
  private int calls, starts;

  Phone() {
    TrackingService.running = false; // a new process
    // The WebView package is set before setup(), where the activity builds its WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    app = activity.getApplication();
    webView = activity.getBridge().getWebView();
    // The bridge's JavaScript interface, which call posts to exactly as the page's script does.
    bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Posts one plugin call and returns its reply, or null while it waits for the user. */
  JSONObject call(String method, String options) throws Exception {
    // The message shape the bridge reads: type, callbackId, pluginId, methodName and options, sent
    // as one JSON string.
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++calls))
        .put("pluginId", "MelvoTiaTracking").put("methodName", method).put("options", new JSONObject(options)).toString());
    return reply();
  }

  /** Posts a call, and the user says yes to all that it asks: Continue on the disclosure, each permission. */
  JSONObject agree(String method, String options) throws Exception {
    JSONObject reply = call(method, options);
    // Loops until a reply comes. It taps Continue on a showing dialog, or else answers the open
    // permission request. With neither, the call is still waiting and null is returned.
    while (reply == null) {
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing()) tap(AlertDialog.BUTTON_POSITIVE);
      else if (!permissions(true)) break;
      reply = reply();
    }
    return reply;
  }

  /**
   * Null on success, otherwise the error's message.
   */
  static String error(JSONObject reply) throws Exception { return reply.getBoolean("success") ? null : reply.getJSONObject("error").getString("message"); }

  /** The reply to the latest call, once it has come. */
  JSONObject reply() throws Exception {
    idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Only a fromNative call is a plugin reply; anything else means no reply has come yet.
    if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
    // The reply's JSON is the text between the first '(' and the last ')'.
    JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A reply to an earlier call does not count. A call that is still waiting therefore returns
    // null even when an older reply is the last JavaScript.
    return reply.getString("callbackId").equals(String.valueOf(calls)) ? reply : null;
  }

  /** The user answers the app's latest permission request; false when none is open. */
  boolean permissions(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == answered) return false;
    answered = request;
    // Granting in the shadow first makes later permission checks agree with the results dispatched
    // below.
    if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Delivers the results to the activity as a finished permission request does, so the plugin's
    // callback runs.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    idle();
    return true;
  }

  /** The user taps a button of the dialog on screen, such as AlertDialog.BUTTON_POSITIVE. */
  void tap(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    idle();
  }

  /** Time passes on the phone: the main thread's timers run, and the app's clock moves on. */
  void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    idle();
  }

  /** A GPS fix taken now. */
  void fix(double latitude, double longitude, float accuracy, float speed) {
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude, accuracy, speed));
    idle();
  }

  /** A fix at the app's clock (the test classes themselves read the real one). */
  static Location location(double latitude, double longitude, float accuracy, float speed) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setSpeed(speed);
    // Both time fields come from now, so a reading passes age checks unless a test shifts setTime.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  TrackingService service() { return service == null ? null : service.get(); }

  /** Runs the plugin thread and the main thread, and the services as Android would. */
  void idle() {
    // Three rounds let work hop between threads. A plugin-thread step can post to the main thread,
    // which can start a service, whose start can post again.
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers())
        if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // The service is created once, and each later start intent goes to the same instance, as
        // with a running service.
        if (service == null) service = Robolectric.buildService(TrackingService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++starts);
      }
      boolean stopped = shadowOf(app).getNextStoppedService() != null;
      // Stopped by stopService or by stopSelf, the instance is destroyed and forgotten, so
      // service() returns null.
      if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) { service.destroy(); service = null; }
    }
  }
}
