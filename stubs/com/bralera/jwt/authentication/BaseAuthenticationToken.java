/*
 * Stand-in for the maker's separate JWT library, which no registry serves: the authenticated
 * token that JwtUnpacker returns.
 */
package com.bralera.jwt.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class BaseAuthenticationToken extends AbstractAuthenticationToken {

    private final String principal;

    public BaseAuthenticationToken(String principal,
                                   Collection<? extends GrantedAuthority> authorities,
                                   Object details) {
        super(authorities);
        this.principal = principal;
        setDetails(details);
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

}
