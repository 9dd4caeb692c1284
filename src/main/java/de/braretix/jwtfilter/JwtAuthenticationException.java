package de.braretix.jwtfilter;

/**
 * Thrown when a JWT is missing or not valid. The filter then leaves the request unauthenticated.
 */
public class JwtAuthenticationException extends Exception {

    public JwtAuthenticationException(final String message) {
        super(message);
    }
}
