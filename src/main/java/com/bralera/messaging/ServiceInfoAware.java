package com.bralera.messaging;

import com.bralera.jwt.payload.dto.ServiceInfo;

/**
 * Basic class marker for messages that contains service information.
 */
public interface ServiceInfoAware {

    /**
     * The default returns null, so callers must handle implementors that don't override it.
     */
    default ServiceInfo serviceInfo () {
        return null;
    }

}
