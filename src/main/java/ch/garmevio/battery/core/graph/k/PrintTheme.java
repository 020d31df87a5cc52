package ch.garmevio.battery.core.graph.k;

public enum PrintTheme
{
  LIGHT,  DARK;
  
  private PrintTheme() {}
}
