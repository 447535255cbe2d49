/*
 * Hosts the Capacitor bridge and registers the tracking plugin on it.
 */
package ro.melvotia.garage;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ro.melvotia.tracking.MelvoTiaTrackingPlugin;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge from the
        // registered plugins.
        registerPlugin(MelvoTiaTrackingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
