package de.braretix.jwtfilter.verifier;

import de.braretix.jwtfilter.JwtAuthenticationException;

import org.springframework.security.core.Authentication;

/**
 * Verifies a JWT. Implemented by the library's caller.
 */
public interface JwtVerifier {

    /**
     * Returns the authenticated Authentication that the token stands for, or throws when the token is not valid.
     */
    Authentication verify(String token) throws JwtAuthenticationException;
}
