/*
 * Stand-in for the maker's separate JWT library, which no registry serves: the details that
 * carry the raw access token and the request id.
 */
package com.bralera.jwt.util;

public class CustomUserDetails {

    private String accessToken;

    private String requestId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
