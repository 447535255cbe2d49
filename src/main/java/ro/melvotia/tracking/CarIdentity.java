/*
 * Accepts addresses of six colon-separated hex pairs other than two fixed values, and matches a
 * connected address to a binding only when its owner is the current owner.
 */
package ro.melvotia.tracking;

final class CarIdentity {
  static boolean valid(String address) { return address != null && address.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}") && !address.equals("00:00:00:00:00:00") && !address.equals("02:00:00:00:00:00"); }
  static boolean matches(String associated, String connected, String bindingOwner, String activeOwner, String vehicle) { return valid(associated) && valid(connected) && associated.equalsIgnoreCase(connected) && bindingOwner != null && !bindingOwner.isEmpty() && bindingOwner.equals(activeOwner) && vehicle != null && !vehicle.isEmpty(); }
}
