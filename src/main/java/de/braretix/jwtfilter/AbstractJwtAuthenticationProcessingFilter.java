package de.braretix.jwtfilter;

/**
 * Chooses per request, by matchers of type {@code T}, how a JWT authentication filter authenticates.
 */
public interface AbstractJwtAuthenticationProcessingFilter<T> {

    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieVerificationMatcher(T matcher);

    AbstractJwtAuthenticationProcessingFilter<T> applyRequireCookieAndHeaderVerificationMatcher(T matcher);

    AbstractJwtAuthenticationProcessingFilter<T> applyAllowCookieOnlyVerificationMatcher(T matcher);

    AbstractJwtAuthenticationProcessingFilter<T> applyIgnoreFilterMatcher(T matcher);
}
