// Stand-in for the legacy AdMob mediation API (not served here): the size of a requested banner.
package com.google.ads;

public class AdSize {
}
