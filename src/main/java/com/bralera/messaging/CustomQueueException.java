package com.bralera.messaging;

/**
 * Wrap general exception occurred while processing queue message.
 */
public class CustomQueueException extends Exception {

    /**
     * Only the cause is kept; the message comes from the cause's own text.
     */
    public CustomQueueException(Throwable cause) {
        super(cause);
    }

    public CustomQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
