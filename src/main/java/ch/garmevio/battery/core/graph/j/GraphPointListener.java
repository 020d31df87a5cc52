package ch.garmevio.battery.core.graph.j;

public abstract interface GraphPointListener
{
  public abstract void onPointSelected(GraphPoint point);
}
