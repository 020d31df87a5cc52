package app.statistics;

public class ReportEntry {
  public String key;
  public String value;

  public <T> ReportEntry(String k, T v) {
    key = k;
    value = "" + v;
  }
}
