/*
 * Fieldless checked exception; EstimateCalculator catches it to choose a fallback estimate.
 */
package app.chart.estimate;

public class EstimateException extends Exception{}
