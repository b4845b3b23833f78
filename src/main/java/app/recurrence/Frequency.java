package app.recurrence;

/**
 * Enumeration of recurrence frequencies.
 */
public enum Frequency {
    /** Repeats once per year. */
    YEARLY,
    /** Repeats once per month. */
    MONTHLY,
    /** Repeats once per week. */
    WEEKLY,
    /** Repeats once per day. */
    DAILY,
    /** Repeats once per hour. */
    HOURLY,
    /** Repeats once per minute. */
    MINUTELY,
    /** Repeats once per second. */
    SECONDLY;
}
