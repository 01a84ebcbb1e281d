// Stand-in for the Google Mobile Ads SDK (not served here): the AdMob adapter class, whose class
// literal names the network that an extras bundle is meant for.
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the SDK's mediation adapter class.
 */
public final class AdMobAdapter {
}
