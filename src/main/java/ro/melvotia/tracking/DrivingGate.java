/*
 * Thresholds for GPS input: a window qualifies with at least 3 points, 10 to 120 s and 50 m or
 * more; speeds count between 2.5 and 55 m/s.
 */
package ro.melvotia.tracking;

final class DrivingGate {
  static boolean qualifies(int points, long elapsedMillis, double distanceMeters) {
    return points >= 3 && elapsedMillis >= 10_000 && elapsedMillis <= 120_000 && Double.isFinite(distanceMeters) && distanceMeters >= 50;
  }

  static boolean usableSpeed(boolean hasSpeed, float speedMetersPerSecond) {
    return hasSpeed && Float.isFinite(speedMetersPerSecond) && speedMetersPerSecond >= 2.5f && speedMetersPerSecond <= 55f;
  }
}
