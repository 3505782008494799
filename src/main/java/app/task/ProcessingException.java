/*
 * Checked exception that pairs an underlying cause with a q_2 value kept in info.
 */
package app.task;

import j.q_2;

public final class ProcessingException extends Exception {
    public final q_2 info;

    public ProcessingException(Exception cause, q_2 info) {
        super(cause);
        this.info = info;
    }
}
