/*
 * Keeps one GPS trip as JSON in private shared preferences, plus a copy for each owner so a trip
 * can still be found after another owner's trip becomes the active one. read loads the active trip
 * and adds the time of the last accepted fix, and write saves it under both keys with a blocking
 * commit. append filters each location fix, records it as the last position, and in automatic mode
 * holds points back until DrivingGate says motion qualifies. stop closes the trip, passes it to
 * AutoDrive.enqueue and saves it. Every method locks the class, so read-modify-write sequences
 * never interleave.
 */
package ro.melvotia.tracking;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackingStore {
	private static final String KEY = "trip-v1";
	static synchronized JSONObject read(Context c) {
		try {
			// A missing or unparsable trip gives an empty object, and lastFixAt is then absent
			// too.
			JSONObject o = new JSONObject(c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE).getString(KEY, "{}"));
			// lastFixAt comes from a separate value that append sets for every fix passing the
			// quality filter, even when no point is stored.
			return o.put("lastFixAt", c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE).getLong("fix-at", 0));
		} catch (Exception e) {
			return new JSONObject();
		}
	}
	static synchronized JSONObject forOwner(Context c, String ownerId) {
		JSONObject active = read(c);
		// ownerId must be non-null; the active trip is returned when it belongs to this owner,
		// otherwise that owner's saved copy.
		if (ownerId.equals(active.optString("ownerId"))) return active;
		try {
			return new JSONObject(c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE)
				.getString("owner-v1-" + ownerId, "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}
	static synchronized void clearOwner(Context c, String ownerId) {
		SharedPreferences.Editor editor = c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE)
			.edit().remove("owner-v1-" + ownerId);
		// The active trip is removed only when it belongs to this owner, so another owner's
		// running trip survives.
		if (ownerId.equals(read(c).optString("ownerId"))) editor.remove(KEY);
		if (!editor.commit()) throw new IllegalStateException("Unable to clear GPS trip");
	}
	static synchronized void write(Context c, JSONObject o) {
		SharedPreferences.Editor editor = c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE).edit()
			.putString(KEY, o.toString());
		// Trips without an ownerId get no per-owner copy.
		if (o.has("ownerId")) editor.putString("owner-v1-" + o.optString("ownerId"), o.toString());
		if (!editor.commit()) throw new IllegalStateException("Unable to persist GPS trip");
	}
	static synchronized void append(Context c, Location l) throws JSONException {
		JSONObject t = read(c);
		long now = System.currentTimeMillis();
		if (t.optBoolean("automatic")) {
			// Automatic trips take fixes only while Bluetooth is connected and no disconnect has
			// been recorded.
			if (!t.optBoolean("bluetoothConnected") || t.has("disconnectedAt")) return;
			if (Build.VERSION.SDK_INT >= 31 && c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
		}
		// A fix counts only for an active trip, with accuracy from 0 to 50 m and a timestamp at
		// most 5 s ahead of or 15 s behind now; a fix taken 20 s ago is dropped.
		if (!t.optBoolean("active") || !l.hasAccuracy() || l.getAccuracy() < 0 ||
				l.getAccuracy() > 50 || l.getTime() > now + 5000 ||
				now - l.getTime() > 15000) return;
		c.getSharedPreferences("melvotia-gps", Context.MODE_PRIVATE).edit().putLong("fix-at", now).apply();
		JSONObject fix = new JSONObject().put("latitude", l.getLatitude()).put("longitude", l.getLongitude())
			.put("accuracy", l.getAccuracy()).put("timestamp", l.getTime());
		JSONObject last = t.optJSONObject("lastPosition");
		// Keeps lastPosition timestamps strictly increasing; older or repeated fixes stop here.
		if (last != null && l.getTime() <= last.optLong("timestamp")) return;
		t.put("lastPosition", fix).put("updatedAt", now);
		write(c, t);
		// lastPosition is already saved, so later checks affect only the point list.
		if (t.optBoolean("automatic") && t.optBoolean("awaitingMotion") && l.getAccuracy() > 25) return;
		if (t.optBoolean("automatic") && !DrivingGate.usableSpeed(l.hasSpeed(), l.getSpeed())) return;
		JSONArray points = t.optJSONArray("points");
		if (points == null) points = new JSONArray();
		JSONObject prev = points.length() > 0 ? points.getJSONObject(points.length()-1) : null;
		boolean breakBefore = prev == null || t.optBoolean("forceBreak");
		double meters = 0;
		if (prev != null) {
			double seconds = (l.getTime() - prev.getDouble("timestamp")) / 1000.0;
			if (seconds <= 0) return;
			// A gap over 45 s starts a new segment and adds no distance.
			if (breakBefore || seconds > 45.0) breakBefore = true;
			else {
				float[] d = new float[1];
				Location.distanceBetween(prev.getDouble("latitude"), prev.getDouble("longitude"), l.getLatitude(), l.getLongitude(), d);
				meters = d[0];
				if (l.hasSpeed() && (l.getSpeed() < 0.7 || l.getSpeed() > 55)) return;
				else if (meters / seconds > 55) return;
				else if (meters < Math.max(8, Math.min(35, prev.getDouble("accuracy") + l.getAccuracy()))) return;
			}
		}
		JSONObject point = new JSONObject().put("latitude", l.getLatitude())
			.put("longitude", l.getLongitude()).put("accuracy", l.getAccuracy())
			.put("timestamp", l.getTime()).put("breakBefore", breakBefore);
		// At 1500 points the oldest is dropped before the new one is added.
		if (points.length() >= 1500) {
			JSONArray next = new JSONArray();
			for (int i = 1; i < points.length(); i++) next.put(points.get(i));
			points = next;
		}
		t.remove("forceBreak");
		points.put(point);
		if (t.optBoolean("automatic") && t.optBoolean("awaitingMotion")) {
			long start = t.optLong("motionStartAt", l.getTime());
			// restart the motion window after a break or once it is older than two minutes
			if (breakBefore || l.getTime() - start > 2 * 60000) {
				start = l.getTime(); t.put("motionSamples", 0).put("motionMeters", 0);
				// Points from before the restarted window are discarded.
				points = new JSONArray().put(point);
			}
			int samples = t.optInt("motionSamples") + 1;
			double moved = t.optDouble("motionMeters") + (breakBefore ? 0 : meters);
			t.put("motionStartAt", start).put("motionSamples", samples)
				.put("motionMeters", moved);
			// Once motion qualifies, the trip start moves back to the window start and the window
			// distance becomes the trip distance.
			if (DrivingGate.qualifies(samples, l.getTime() - start, moved))
				t.put("awaitingMotion", false).put("startedAt", start).put("distance", moved);
		} else t.put("distance", t.optDouble("distance") + (breakBefore ? 0 : meters));
		t.put("points", points).put("updatedAt", now);
		write(c, t);
	}
	static synchronized JSONObject stop(Context c) throws JSONException {
		JSONObject t = read(c);
		if (t.has("id")) {
			if (t.optBoolean("automatic") && t.has("disconnectedAt")) {
				// After a disconnect, the snapshot taken at that moment replaces anything recorded
				// since.
				t.put("distance", t.optDouble("disconnectDistance")).put("points", t.optJSONArray("disconnectPoints")).put("endedAt", t.optLong("disconnectedAt"));
			} else if (t.optBoolean("active")) t.put("endedAt", System.currentTimeMillis());
			t.remove("stopAt");
			t.remove("disconnectedAt");
			t.remove("disconnectDistance");
			t.remove("disconnectPoints");
			t.put("active", false).put("updatedAt", System.currentTimeMillis());
			AutoDrive.enqueue(c, t);
		}
		write(c, t);
		return t;
	}
}
