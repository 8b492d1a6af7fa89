package com.bralera.messaging;

/**
 * This allows you verifying data message payload.
 */
public interface MessagePayload {

    /**
     * If this returns false, MessageFacade.fetchPayload yields null instead of the parsed object.
     */
    boolean validate();

}
