/*
 * Selects which deletion log entry type LogEntryFactory.buildEntry creates.
 */
package ch.garmevio.battery.core.testertools;

public enum LogFileTemplate {
    LessThanSCCLogFileTemplate,
    NoDataDeletedLogFileTemplate,
    MoreThanSRACLogFileTemplate
}
