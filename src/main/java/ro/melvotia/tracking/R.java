package ro.melvotia.tracking;

public final class R {
  private R() {}
}
