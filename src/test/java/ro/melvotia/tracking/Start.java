/*
 * Runs the app once and prints the reply to each call named in the calls system property.
 * JSONTokener reads alternating values: an unquoted method name, then its options object. The
 * default is appVersion with empty options. Each call goes through agree, so disclosures and
 * permissions are accepted, and a null reply is printed as still waiting.
 */
package ro.melvotia.tracking;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): MainActivity under Robolectric, then each call of -Dcalls
 * ("method {options} method {options} ...") posted as the page posts it, and its reply printed.
 * The user grants what the app asks for and taps Continue on the location disclosure.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    Phone phone = new Phone();
    JSONTokener calls = new JSONTokener(System.getProperty("calls", "appVersion {}").trim());
    while (calls.more()) {
      String method = calls.nextValue().toString();
      JSONObject reply = phone.agree(method, calls.nextValue().toString());
      System.out.println(method + " -> " + (reply == null ? "(no reply yet)" : reply));
    }
  }
}
