// Stand-in for the legacy AdMob mediation API (not served here): the size of a requested banner.
package legacyads.sdk.core;

public class BannerAdSize {
}
