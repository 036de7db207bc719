/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation;

/** An ad that the service filled. */
public class MaxAd {
}
