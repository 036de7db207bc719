/*
 * Verifies that starting the app registers each service name that config.xml lists under its
 * plug-in class. It asks the plug-in manager for every name and compares the class names.
 */
package org.lantanix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithEachPluginOfConfigXml() {
        // Pairs of a service name, as JavaScript calls it, and the class expected to handle it.
        String[][] features = {
            {"GooglePlay", "org.lantanix.googleplay.GooglePlay"},
            {"CordovaCustomUtils", "cordova.plugins.customutils.CordovaCustomUtils"},
            {"TalkingdataCordova", "com.evrivio.talkingdata.TalkingdataCordova"},
            {"CordovaIdentityFacebook", "lantanix.identity.facebook.CordovaIdentityFacebook"},
            {"CordovaIdentityGoogle", "lantanix.identity.google.CordovaIdentityGoogle"},
            {"ApplovinMaxCordova", "cordova.plugins.ads.applovinmax.ApplovinMaxCordova"},
        };
        CordovaApp app = new CordovaApp();
        for (String[] feature : features) {
            assertEquals(feature[1], app.webView.getCordovaWebView().getPluginManager().getPlugin(feature[0]).getClass().getName());
        }
    }
}
