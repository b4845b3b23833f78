package app.recurrence;

/**
 * Checked exception for recurrence errors, with a message and an optional cause.
 */
public class RecurrenceException extends Exception {
    public RecurrenceException(String message) {
        super(message);
    }

    /**
     * The cause stays available through getCause(); the one-argument form leaves it null.
     */
    public RecurrenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
