package com.bralera.messaging;

/**
 * This marks messages that expire after a TTL.
 */
public interface Expirable {

    //Expired time in milliseconds for TTL expiration header
    Integer expires();

}
