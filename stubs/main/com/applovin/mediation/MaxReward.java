/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.mediation;

/** What a watched rewarded ad grants. */
public class MaxReward {
}
