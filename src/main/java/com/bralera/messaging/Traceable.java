/*
 * Exposes the request id carried by a message for tracing.
 */
package com.bralera.messaging;

public interface Traceable {

    String getRequestId();

}
