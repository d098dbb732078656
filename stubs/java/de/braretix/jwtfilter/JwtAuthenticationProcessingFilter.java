// Stand-in for the maker's JWT filter library, which is not to be had. It reads a JWT from header
// X-Auth-Token (or, where the cookie-only matcher matches, from cookie "jwt"), checks its HS256
// signature with the secret in property jwtfilter.secret and signs the caller in. No or a bad token
// leaves the request anonymous.
package de.braretix.jwtfilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import javax.crypto.spec.SecretKeySpec;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class JwtAuthenticationProcessingFilter extends OncePerRequestFilter {
    private final JwtDecoder decoder;
    private RequestMatcher ignoreMatcher = request -> false;
    private RequestMatcher cookieOnlyMatcher = request -> false;

    public JwtAuthenticationProcessingFilter(@Value("${jwtfilter.secret}") String secret) {
        SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        this.decoder = NimbusJwtDecoder.withSecretKey(key).build();
    }

    /** The filter runs inside the security chain only, not also as a plain servlet filter. */
    @Bean
    static FilterRegistrationBean<JwtAuthenticationProcessingFilter> jwtFilterRegistration(
            JwtAuthenticationProcessingFilter filter) {
        FilterRegistrationBean<JwtAuthenticationProcessingFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    public JwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(RequestMatcher matcher) {
        this.ignoreMatcher = matcher;
        return this;
    }

    public JwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(RequestMatcher matcher) {
        this.cookieOnlyMatcher = matcher;
        return this;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String token = ignoreMatcher.matches(request) ? null : findToken(request);
        if (token != null) {
            try {
                SecurityContext context = SecurityContextHolder.createEmptyContext();
                context.setAuthentication(new JwtAuthenticationToken(decoder.decode(token), List.of()));
                SecurityContextHolder.setContext(context);
            } catch (JwtException e) {
                logger.debug("Rejected JWT", e);
            }
        }
        chain.doFilter(request, response);
    }

    private String findToken(HttpServletRequest request) {
        String header = request.getHeader("X-Auth-Token");
        if (header != null || !cookieOnlyMatcher.matches(request) || request.getCookies() == null) {
            return header;
        }
        return Arrays.stream(request.getCookies())
            .filter(cookie -> cookie.getName().equals("jwt"))
            .map(Cookie::getValue)
            .findFirst()
            .orElse(null);
    }
}
