/*
 * Pairs a key with any value turned to text; a null value becomes "null".
 */
package app.statistics;

public class ReportEntry {
  public String key;
  public String value;

  public <T> ReportEntry(String key, T value) {
    this.key = key;
    this.value = "" + value;
  }
}
