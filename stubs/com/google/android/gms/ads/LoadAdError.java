/* Stand-in for Google Mobile Ads, which no registry here serves: it fills no ad. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
