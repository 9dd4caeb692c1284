/*
 * Example Reactor Netty server that verifies HS256 JWTs with the auth0 library and answers every
 * request with the authenticated name or "anonymous". The auth0 verifier is adapted to this
 * library's JwtVerifier, and one filter applies a different token mode to each path group. It then
 * serves until the server is disposed.
 */
package de.braretix.jwtfilter.example;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import de.braretix.jwtfilter.JwtAuthenticationException;
import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

/**
 * Example host: a Reactor Netty WebFlux server whose every path answers with the authenticated name,
 * or "anonymous". Verifies HS256 JWTs signed with the system property "jwt.secret" and listens on the
 * system property "port".
 */
public final class ExampleServer {

    public static void main(final String[] args) {
        // Falls back to a built-in default secret when the "jwt.secret" system property is unset.
        final JWTVerifier jwtVerifier =
                JWT.require(Algorithm.HMAC256(System.getProperty("jwt.secret", "example-secret"))).build();
        final JwtVerifier verifier = token -> {
            try {
                // The JWT subject becomes the principal name and the raw token the credentials,
                // with no authorities; authenticated(...) marks the result as already
                // authenticated.
                return UsernamePasswordAuthenticationToken.authenticated(
                        jwtVerifier.verify(token).getSubject(), token, List.of());
            } catch (final JWTVerificationException e) {
                // Any auth0 verification failure, such as a bad signature, expiry or malformed
                // token, becomes JwtAuthenticationException, which the filter treats as an invalid
                // token.
                throw new JwtAuthenticationException(e.getMessage());
            }
        };
        // /public is not authenticated, /both needs header and cookie, /cookie needs the cookie,
        // and /session prefers the cookie but accepts the header; other paths use the header, as
        // in the tests.
        final ReactiveJwtAuthenticationProcessingFilter filter = new ReactiveJwtAuthenticationProcessingFilter(verifier)
                .applyIgnoreFilterMatcher(ServerWebExchangeMatchers.pathMatchers("/public/**"))
                .applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/both/**"))
                .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/cookie/**"))
                .applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/session/**"));
        // Reads the context the filter populated; with no authentication the name is "anonymous",
        // followed by a newline.
        final HttpHandler handler = WebHttpHandlerBuilder.webHandler(exchange -> ReactiveSecurityContextHolder.getContext()
                .map(context -> context.getAuthentication().getName())
                .defaultIfEmpty("anonymous")
                .flatMap(name -> exchange.getResponse().writeWith(Mono.just(exchange.getResponse().bufferFactory()
                        .wrap((name + "\n").getBytes(StandardCharsets.UTF_8))))))
                .filter(filter)
                .build();
        // Integer.getInteger reads the "port" system property, defaulting to 8080.
        final int port = Integer.getInteger("port", 8080);
        System.out.println("Listening on port " + port);
        // bindNow blocks until bound; blocking on onDispose keeps main alive until the server
        // shuts down.
        HttpServer.create().port(port).handle(new ReactorHttpHandlerAdapter(handler)).bindNow().onDispose().block();
    }
}
