/*
 * Feature switch whose isEnabled check always answers false, so anything gated on it stays off.
 */
package app.base;

public class Flags {
	public static boolean isEnabled() {
		return false;
	}
}
