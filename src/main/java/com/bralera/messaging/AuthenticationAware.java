package com.bralera.messaging;

/**
 * Base class marker for messages that contains AuthenticationToken.
 */
public interface AuthenticationAware {

    /**
     * Returns an empty string rather than null when an implementor carries no token.
     */
    default String getAuthentication () {
        return "";
    }

}
