/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.sdk;

/** What the SDK hands its listener once it is ready. */
public class AppLovinSdkConfiguration {
}
