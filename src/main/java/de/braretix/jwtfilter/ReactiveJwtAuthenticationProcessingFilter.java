/*
 * Authenticates reactive web requests from a JWT carried in the just-token header, the just-id
 * cookie, or both, by wrapping a Spring AuthenticationWebFilter to which filter delegates. The
 * wrapped filter first asks the requires-authentication matcher, built from the ignore matchers,
 * whether to act. The converter then tries dual-token, required-cookie, optional-cookie and
 * header-only verification in that order, each gated by its own matcher list and done by the
 * shared JwtTokenHandler. The apply methods replace a matcher list, re-install the matcher or
 * converter on the wrapped filter, and return this for chaining.
 */
package de.braretix.jwtfilter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reactive authentication filter that authenticates if:
 * <p>
 * - header and cookie token are present and both are valid and
 * {@link #applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatcher)}
 * defines that this request should be used for this authentication
 * <p>
 * - cookie is valid and {@link #applyRequireCookieVerificationMatcher(ServerWebExchangeMatcher)}
 * defines that this request should be used for this authentication
 * <p>
 * - cookie is valid and {@link #applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatcher)}
 * defines that this request may be authenticated by the cookie alone
 * <p>
 * - otherwise, header is valid
 * <p>
 */
public class ReactiveJwtAuthenticationProcessingFilter
        implements WebFilter, AbstractJwtAuthenticationProcessingFilter<ServerWebExchangeMatcher> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter.class);

    /**
     * Matches only when the request carries neither token; as the initial ignore matcher, it makes
     * the wrapped filter skip tokenless requests entirely.
     */
    private static final ServerWebExchangeMatcher REQUEST_WITHOUT_TOKEN_MATCHER = exchange -> {
        final String headerToken = getHeaderToken(exchange);
        final String cookieToken = getCookieToken(exchange);
        if (headerToken == null && cookieToken == null) {
            return ServerWebExchangeMatcher.MatchResult.match();
        }
        return ServerWebExchangeMatcher.MatchResult.notMatch();
    };
    /**
     * Re-emits the authentication exception as the error of the returned Mono rather than handling
     * it.
     */
    private static final ServerAuthenticationFailureHandler DEFAULT_AUTHENTICATION_FAILURE_HANDLER =
            (webFilterExchange, exception) -> Mono.error(exception);

    /**
     * Any match in this list means the request is not authenticated by this filter;
     * applyIgnoreFilterMatcher prepends to it, so the tokenless matcher is never lost.
     */
    private ImmutableList<ServerWebExchangeMatcher> _ignoreFilterMatchers =
            ImmutableList.of(REQUEST_WITHOUT_TOKEN_MATCHER);
    /**
     * These three lists start empty and anyMatch over an empty list yields false, so until a
     * matcher is added only header verification is attempted.
     */
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieAndHeaderVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _allowCookieOnlyVerificationMatchers = ImmutableList.of();

    private final JwtTokenHandler _jwtTokenHandler;
    private final AuthenticationWebFilter _authenticationWebFilter;


    public ReactiveJwtAuthenticationProcessingFilter(final JwtVerifier jwtVerifier) {
        this(jwtVerifier, DEFAULT_AUTHENTICATION_FAILURE_HANDLER);
    }

    /**
     * The wrapped filter is built once, but the matcher and converter lambdas read the matcher
     * fields on each request, so later list swaps take effect.
     */
    public ReactiveJwtAuthenticationProcessingFilter(
            final JwtVerifier verifier, final ServerAuthenticationFailureHandler authenticationFailureHandler) {
        _jwtTokenHandler = new JwtTokenHandler(verifier);
        _authenticationWebFilter = new AuthenticationWebFilter(getAuthenticationManager());
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        _authenticationWebFilter.setAuthenticationFailureHandler(authenticationFailureHandler);
    }

    /**
     * Tokens are already verified by the converter, so the default manager emits the
     * Authentication it receives unchanged; it is called during construction.
     */
    protected ReactiveAuthenticationManager getAuthenticationManager() {
        return Mono::just;
    }

    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
        return _authenticationWebFilter.filter(exchange, chain);
    }


    private ServerAuthenticationConverter getAuthenticationConverter() {
        return exchange -> {
            final String headerToken = getHeaderToken(exchange);
            final String cookieToken = getCookieToken(exchange);
            if (headerToken == null && cookieToken == null) {
                // Ignore requests without tokens.
                return Mono.empty();
            }
            // The four Monos are only assembled here; matchers and verification run on
            // subscription, and each later stage is subscribed only if every earlier one completed
            // empty.
            final Mono<Authentication> bothTokens = authenticateByBothTokens(exchange, headerToken, cookieToken);
            final Mono<Authentication> requiredCookie =
                    authenticateByRequiredCookieToken(exchange, cookieToken);
            final Mono<Authentication> cookieOnly =
                    authenticateByCookieToken(exchange, cookieToken);
            final Mono<Authentication> headerOnly = authenticateByHeaderToken(headerToken);
            // Example: an allow-cookie matcher matches and the cookie is valid, so the dual and
            // required-cookie stages are empty, cookieOnly yields the Authentication and the
            // header is never checked. An error skips all remaining stages; a
            // JwtAuthenticationException is logged at debug with the path and becomes empty, while
            // other errors propagate.
            return bothTokens
                    .switchIfEmpty(requiredCookie)
                    .switchIfEmpty(cookieOnly)
                    .switchIfEmpty(headerOnly)
                    .doOnError(jwtAuthException -> LOGGER.debug(exchange.getRequest().getURI().getPath(),
                            jwtAuthException))
                    .onErrorResume(e -> e instanceof JwtAuthenticationException ? Mono.empty() : Mono.error(e));
        };
    }

    /**
     * Inverts the ignore list: if any ignore matcher matches, the result is notMatch and the
     * wrapped filter passes the request on without converting it.
     */
    private ServerWebExchangeMatcher getRequiresAuthenticationMatcher() {
        return exchange -> anyMatch(_ignoreFilterMatchers, exchange).flatMap(ignored -> ignored ?
                ServerWebExchangeMatcher.MatchResult.notMatch() : ServerWebExchangeMatcher.MatchResult.match());
    }

    /**
     * Takes the first just-id cookie; null when the request has none.
     */
    private static @Nullable String getCookieToken(final ServerWebExchange exchange) {
        final HttpCookie jwtCookie = exchange.getRequest().getCookies().getFirst("just-id");
        return jwtCookie != null ? jwtCookie.getValue() : null;
    }

    /**
     * First just-token header value, null when absent.
     */
    private static @Nullable String getHeaderToken(final ServerWebExchange exchange) {
        return exchange.getRequest().getHeaders().getFirst("just-token");
    }

    /**
     * Empty when no dual-token matcher matches; otherwise both values go through assertNonEmpty
     * and handleDualToken, and a failure is an error rather than empty, so no later stage is tried
     * for that request.
     */
    private Mono<Authentication> authenticateByBothTokens(final ServerWebExchange exchange,
            final @Nullable String headerToken, final @Nullable String cookieToken) {
        return anyMatch(_requireCookieAndHeaderVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(x -> {
                    try {
                        return _jwtTokenHandler.handleDualToken(
                                JwtTokenHandler.assertNonEmpty(headerToken),
                                JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (final JwtAuthenticationException e) {
                        // Exceptions.propagate lets the exception leave the map lambda and surface
                        // as the Mono's error signal.
                        throw Exceptions.propagate(e);
                    }
                });
    }

    /**
     * Empty only when there is no header; fromCallable defers verification until subscription and
     * turns a thrown exception into an error signal.
     */
    private Mono<Authentication> authenticateByHeaderToken(final @Nullable String headerToken) {
        if (headerToken == null) {
            return Mono.empty();
        }
        return Mono.fromCallable(() -> _jwtTokenHandler.handleHeaderToken(
                JwtTokenHandler.assertNonEmpty(headerToken)));
    }

    /**
     * Unlike authenticateByCookieToken there is no null check: once a required-cookie matcher
     * matches, cookie verification alone decides the outcome and the header stage is never
     * reached.
     */
    private Mono<Authentication> authenticateByRequiredCookieToken(final ServerWebExchange exchange,
            final @Nullable String cookieToken) {
        return anyMatch(_requireCookieVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(x -> {
                    try {
                        return _jwtTokenHandler.handleCookieToken(
                                JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (final JwtAuthenticationException e) {
                        throw Exceptions.propagate(e);
                    }
                });
    }

    /**
     * A missing cookie yields empty so the header stage can still run; with a cookie present and a
     * matching allow matcher, a failed verification is an error and ends the chain.
     */
    private Mono<Authentication> authenticateByCookieToken(final ServerWebExchange exchange,
            final @Nullable String cookieToken) {
        if (cookieToken == null) {
            return Mono.empty();
        }
        return anyMatch(_allowCookieOnlyVerificationMatchers, exchange)
                .filter(allow -> allow)
                .map(x -> {
                    try {
                        return _jwtTokenHandler.handleCookieToken(
                                JwtTokenHandler.assertNonEmpty(cookieToken));
                    } catch (final JwtAuthenticationException e) {
                        throw Exceptions.propagate(e);
                    }
                });
    }

    /**
     * Appends the matcher to a fresh immutable list and re-installs a converter on the wrapped
     * filter.
     */
    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieVerificationMatcher(
            final ServerWebExchangeMatcher matcher) {
        _requireCookieVerificationMatchers = joinMatchers(_requireCookieVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieAndHeaderVerificationMatcher(
            final ServerWebExchangeMatcher matcher) {
        _requireCookieAndHeaderVerificationMatchers =
                joinMatchers(_requireCookieAndHeaderVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(
            final ServerWebExchangeMatcher matcher) {
        _allowCookieOnlyVerificationMatchers = joinMatchers(_allowCookieOnlyVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }


    /**
     * Prepends rather than appends; order does not change the anyMatch result.
     */
    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(final ServerWebExchangeMatcher matcher) {
        _ignoreFilterMatchers = joinMatchers(matcher, _ignoreFilterMatchers);
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        return this;
    }

    /**
     * Replaces the failure handler given to, or defaulted by, the constructor.
     */
    public void setAuthenticationErrorHandler(final ServerAuthenticationFailureHandler failureHandler) {
        _authenticationWebFilter.setAuthenticationFailureHandler(failureHandler);
    }

    /**
     * Subscribes to every matcher's result through flatMap and emits true as soon as one matches,
     * cancelling the rest; an empty list emits false.
     */
    private Mono<Boolean> anyMatch(final ImmutableList<ServerWebExchangeMatcher> matchers,
            final ServerWebExchange exchange) {
        return Flux.fromIterable(matchers)
                .flatMap(matcher -> matcher.matches(exchange))
                .any(ServerWebExchangeMatcher.MatchResult::isMatch);
    }

    /**
     * Returns a new list with the matcher last, leaving the input list unchanged.
     */
    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(
            final ImmutableList<ServerWebExchangeMatcher> matchers, final ServerWebExchangeMatcher matcher) {
        return ImmutableList.<ServerWebExchangeMatcher>builder()
                .addAll(matchers)
                .add(matcher)
                .build();
    }

    /**
     * Same as the other overload but places the matcher first.
     */
    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(final ServerWebExchangeMatcher matcher,
            final ImmutableList<ServerWebExchangeMatcher> matchers) {
        return ImmutableList.<ServerWebExchangeMatcher>builder()
                .add(matcher)
                .addAll(matchers)
                .build();
    }

    /**
     * Lets tests replace where the wrapped filter stores the security context after a successful
     * authentication.
     */
    @VisibleForTesting
    void setSecurityContextRepository(final ServerSecurityContextRepository securityContextRepository) {
        _authenticationWebFilter.setSecurityContextRepository(securityContextRepository);
    }
}
