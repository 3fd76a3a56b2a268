/* Stand-in for Google Mobile Ads, which no registry here serves: it fills no ad. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
