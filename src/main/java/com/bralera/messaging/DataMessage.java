package com.bralera.messaging;

/**
 * Base class marker for message with payload.
 */
public interface DataMessage<T> {

    /**
     * The type of the body is chosen by each implementing message.
     */
    T getPayload();

}
