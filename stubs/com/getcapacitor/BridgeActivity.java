// Stand-in for Capacitor's BridgeActivity, whose Android library (a Gradle module on AndroidX AARs
// and app themes) this Maven build can't use. MainActivity calls only the Activity lifecycle.
package com.getcapacitor;

/**
 * Empty body: no bridge or WebView is created, unlike Capacitor's.
 */
public class BridgeActivity extends android.app.Activity {
}
