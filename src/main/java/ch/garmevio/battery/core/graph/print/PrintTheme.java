/*
 * Colour scheme for a printout; PrintHelper applies LIGHT or DARK to the graph before capturing
 * it.
 */
package ch.garmevio.battery.core.graph.print;

public enum PrintTheme
{
  LIGHT,  DARK;
  
  private PrintTheme() {}
}
