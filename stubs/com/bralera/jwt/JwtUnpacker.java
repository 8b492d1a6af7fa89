/*
 * Stand-in for the maker's separate JWT library, which no registry serves: it verifies
 * HMAC-SHA256 tokens through java-jwt, with only the member this project calls.
 */
package com.bralera.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.util.CustomUserDetails;

import java.util.List;

import org.springframework.security.core.authority.AuthorityUtils;

public class JwtUnpacker {

    /**
     * Throws when the signature does not match secretKey, or the token is malformed or expired.
     */
    public static BaseAuthenticationToken fetchBaseAuthentication(String token, String secretKey) {
        final DecodedJWT jwt = JWT.require(Algorithm.HMAC256(secretKey)).build().verify(token);
        final List<String> authorities = jwt.getClaim("authorities").asList(String.class);
        return new BaseAuthenticationToken(jwt.getSubject(),
                AuthorityUtils.createAuthorityList(authorities == null ? List.of() : authorities),
                new CustomUserDetails());
    }

}
