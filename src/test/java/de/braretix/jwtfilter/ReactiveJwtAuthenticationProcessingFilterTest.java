/*
 * Drives ReactiveJwtAuthenticationProcessingFilter through mock WebFlux exchanges and checks which
 * name ends up in the reactive security context. A lambda verifier counts its calls and accepts
 * only tokens prefixed "valid-", and a failure handler records every exception it receives. The
 * run helper builds a GET /path request with an optional header and cookie, then runs the filter
 * with a chain that reads the context. JUnit creates a fresh instance per test method, so the
 * counter and the failure list start empty in each test.
 */
package de.braretix.jwtfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;

import reactor.core.publisher.Mono;

class ReactiveJwtAuthenticationProcessingFilterTest {

    /**
     * Zero after a run proves that the filter decided without calling the verifier at all.
     */
    private final AtomicInteger _verifications = new AtomicInteger();
    /**
     * Accepts "valid-<name>" as the token of <name>; "locked" throws a Spring AuthenticationException.
     */
    private final JwtVerifier _verifier = token -> {
        // Counted before any check, so rejected tokens are counted too.
        _verifications.incrementAndGet();
        // LockedException is unchecked and a Spring AuthenticationException, so it can leave the
        // lambda despite verify's throws clause. It exercises the failure-handler path rather than
        // the anonymous fallback that JwtAuthenticationException leads to.
        if (token.equals("locked")) {
            throw new LockedException("locked");
        }
        if (!token.startsWith("valid-")) {
            throw new JwtAuthenticationException("invalid");
        }
        // "valid-alice" loses its six-character prefix and yields the name "alice", with null
        // credentials.
        return new TestingAuthenticationToken(token.substring("valid-".length()), null);
    };
    private final List<AuthenticationException> _failures = new ArrayList<>();
    /**
     * Completing empty without calling the chain leaves run's result null, which the tests use to
     * detect that the handler ran.
     */
    private final ServerAuthenticationFailureHandler _failureHandler = (webFilterExchange, exception) -> {
        _failures.add(exception);
        return Mono.empty();
    };

    /**
     * Returns the name authenticated when the chain ran, "anonymous" where none, or null when the chain did not run.
     */
    private static @Nullable String run(final ReactiveJwtAuthenticationProcessingFilter filter,
            final @Nullable String header, final @Nullable String cookie) {
        // The path /path is what every pathMatchers("/path") in the tests matches.
        final MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/path");
        if (header != null) {
            request.header("just-token", header);
        }
        if (cookie != null) {
            request.cookie(new HttpCookie("just-id", cookie));
        }
        // Stays null if the chain is never invoked.
        final AtomicReference<String> name = new AtomicReference<>();
        // block() waits for the whole filter and chain; an error signal is rethrown from it, which
        // is how assertThrows sees LockedException.
        filter.filter(MockServerWebExchange.from(request), exchange -> ReactiveSecurityContextHolder.getContext()
                .map(context -> context.getAuthentication().getName())
                .defaultIfEmpty("anonymous")
                .doOnNext(name::set)
                .then()).block();
        return name.get();
    }

    @Test
    void headerModeAuthenticatesByValidHeaderOnly() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier);
        // An empty header counts as missing, so the request stays anonymous and the verifier is
        // never called.
        assertEquals("anonymous", run(filter, "", null));
        assertEquals(0, _verifications.get());
        assertEquals("alice", run(filter, "valid-alice", null));
        assertEquals("anonymous", run(filter, "bad", null));
        // Without a matcher the cookie is not used.
        assertEquals("anonymous", run(filter, null, "valid-bob"));
    }

    @Test
    void requestWithoutTokensSkipsVerification() {
        assertEquals("anonymous", run(new ReactiveJwtAuthenticationProcessingFilter(_verifier), null, null));
        assertEquals(0, _verifications.get());
    }

    @Test
    void dualTokenModeRequiresBothValidTokens() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        assertEquals("alice", run(filter, "valid-alice", "valid-bob"));
        // The header alone is not enough in this mode, even when it is valid.
        assertEquals("anonymous", run(filter, "valid-alice", null));
        assertEquals("anonymous", run(filter, "valid-alice", "bad"));
    }

    @Test
    void requiredCookieModeDoesNotFallBackToHeader() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        // Bob, not alice: the cookie decides, and the valid header is ignored.
        assertEquals("bob", run(filter, "valid-alice", "valid-bob"));
        // No fallback to the header when the cookie is missing.
        assertEquals("anonymous", run(filter, "valid-alice", null));
        assertEquals("anonymous", run(filter, "valid-alice", "bad"));
    }

    @Test
    void cookieOnlyModeFallsBackToHeaderWithoutCookie() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        // In this mode the cookie is tried first and the header is used only when no cookie is
        // sent.
        assertEquals("bob", run(filter, null, "valid-bob"));
        assertEquals("alice", run(filter, "valid-alice", null));
        // A bad cookie does not fall back to a valid header.
        assertEquals("anonymous", run(filter, "valid-alice", "bad"));
    }

    @Test
    void dualTokenModeTakesPrecedenceOverCookieModes() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"))
                .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"))
                .applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        // All three matchers match /path, yet a cookie alone fails, so the dual mode wins and
        // needs the header.
        assertEquals("anonymous", run(filter, null, "valid-bob"));
        assertEquals("alice", run(filter, "valid-alice", "valid-bob"));
    }

    @Test
    void ignoredRequestIsNotAuthenticated() {
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyIgnoreFilterMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        assertEquals("anonymous", run(filter, "valid-alice", null));
        // Ignored requests never reach the verifier, even with a valid header.
        assertEquals(0, _verifications.get());
    }

    @Test
    void authenticationExceptionReachesFailureHandler() {
        // Header mode with a handler: the LockedException goes to the handler and the chain does
        // not run.
        assertNull(run(new ReactiveJwtAuthenticationProcessingFilter(_verifier, _failureHandler), "locked", null));
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(_verifier)
                .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/path"));
        // No handler is set on this filter, so the exception escapes through block().
        assertThrows(LockedException.class, () -> run(filter, null, "locked"));
        // Installing the handler after construction takes effect on the next request.
        filter.setAuthenticationErrorHandler(_failureHandler);
        assertNull(run(filter, null, "locked"));
        assertEquals(2, _failures.size());
        // Index 1, because the first failure came from the filter at the start of this test.
        assertEquals(LockedException.class, _failures.get(1).getClass());
    }

    @Test
    void overriddenAuthenticationManagerIsApplied() {
        final ReactiveJwtAuthenticationProcessingFilter filter =
                new ReactiveJwtAuthenticationProcessingFilter(_verifier, _failureHandler) {
                    @Override
                    protected ReactiveAuthenticationManager getAuthenticationManager() {
                        // The verifier's Authentication passes through this manager, and the
                        // manager's result is what reaches the context; an error from it goes to
                        // the failure handler.
                        return authentication -> authentication.getName().equals("mallory")
                                ? Mono.error(new BadCredentialsException("banned"))
                                : Mono.just(new TestingAuthenticationToken("checked-" + authentication.getName(), null));
                    }
                };
        // The "checked-" prefix shows that the manager's returned token replaced the verifier's.
        assertEquals("checked-alice", run(filter, "valid-alice", null));
        assertNull(run(filter, "valid-mallory", null));
        assertSame(BadCredentialsException.class, _failures.get(0).getClass());
    }
}
