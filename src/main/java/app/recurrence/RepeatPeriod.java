/*
 * Lists four repeat periods, including a combined weekly-and-monthly choice.
 */
package app.recurrence;

public enum RepeatPeriod {
    WEEKLY,
    MONTHLY,
    WEEKLY_AND_MONTHLY,
    YEARLY
}
