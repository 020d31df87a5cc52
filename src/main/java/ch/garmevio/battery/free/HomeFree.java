/*
 * Free-edition home screen that reuses AdHomeActivity unchanged, adding no fields or methods.
 */
package ch.garmevio.battery.free;

import app.home.AdHomeActivity;

public class HomeFree extends AdHomeActivity
{
}
