/*
 * Wraps one caller-supplied JwtVerifier and turns a header token, a cookie token or both into an
 * Authentication. The static assertNonEmpty guard can run before verification, so an absent token
 * fails without reaching the verifier.
 */
package de.braretix.jwtfilter;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.Authentication;

/**
 * Verifies the header and cookie tokens with the caller's JwtVerifier.
 */
class JwtTokenHandler {

    private final JwtVerifier _verifier;

    JwtTokenHandler(final JwtVerifier verifier) {
        _verifier = verifier;
    }

    /**
     * Null and empty are treated alike and both throw "JWT is missing", so a blank header fails
     * the same way as an absent one; any other string is returned unchanged.
     */
    static String assertNonEmpty(final @Nullable String token) throws JwtAuthenticationException {
        if (token == null || token.isEmpty()) {
            throw new JwtAuthenticationException("JWT is missing");
        }
        return token;
    }

    Authentication handleHeaderToken(final String headerToken) throws JwtAuthenticationException {
        return _verifier.verify(headerToken);
    }

    Authentication handleCookieToken(final String cookieToken) throws JwtAuthenticationException {
        return _verifier.verify(cookieToken);
    }

    /**
     * Both tokens must be valid; the header token's Authentication is returned.
     */
    Authentication handleDualToken(final String headerToken, final String cookieToken)
            throws JwtAuthenticationException {
        // The header is verified first, so when both tokens are bad it is the header's exception
        // that propagates and the cookie is never checked.
        final Authentication authentication = _verifier.verify(headerToken);
        // The result is discarded: the cookie only has to verify without throwing.
        _verifier.verify(cookieToken);
        return authentication;
    }
}
