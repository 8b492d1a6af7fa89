package com.bralera.messaging;

/**
 * Base class marker for notify messages.
 */
public interface NotifyMessage {

}
