/*
 * Fixed string resource ids for the banner's action label: one used when pro is unlocked, one
 * asking the user to buy.
 */
package ch.garmevio.common.ads;

public final class AdTextIds {

    public static final int TEXT_BUY_PRO = 2131820799;

    public static final int TEXT_THANKS = 2131820800;
}
