/*
 * Hosts the Cordova web view: after Cordova's own setup, it loads the start page that config.xml
 * names as launchUrl.
 */
package org.lantanix.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only activity: Cordova's host, with the plug-ins that res/xml/config.xml lists.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
