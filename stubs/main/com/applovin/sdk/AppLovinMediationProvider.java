/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
