// Stand-in for the legacy AdMob mediation API (not served here): a request the mediation layer hands on.
package com.google.ads.mediation;

public class MediationAdRequest {
}
