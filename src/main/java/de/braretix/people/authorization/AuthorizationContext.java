/*
 * Answers every role question from roles parsed once per request, with may as the single test.
 * check throws on a missing role, has reports each wanted role, and filterRoles keeps only the
 * granted ones. The action form of check builds the role from the id's text form.
 */
package de.braretix.people.authorization;

import de.braretix.people.authorization.models.StaticAction;
import de.braretix.people.model.AbstractId;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.security.access.AccessDeniedException;

/**
 * The caller of one request: its tenant, its profile and the roles its token grants (claims
 * "tenant", "profile" and "roles").
 */
public class AuthorizationContext {
    private final TenantId tenantId;
    private final ProfileId profileId;
    private final Set<Role> roles;

    public AuthorizationContext(Map<String, Object> tokenAttributes) {
        this.tenantId = TenantId.parse(String.valueOf(tokenAttributes.get("tenant")));
        this.profileId = ProfileId.parse(String.valueOf(tokenAttributes.get("profile")));
        // Without a roles claim the set is empty and every check fails. The claim must be a
        // collection, or the cast throws ClassCastException.
        Object granted = tokenAttributes.getOrDefault("roles", List.of());
        this.roles = ((Collection<?>) granted).stream()
            .map(role -> Role.create(String.valueOf(role)))
            .collect(Collectors.toUnmodifiableSet());
    }

    public TenantId getTenantId() {
        return tenantId;
    }

    public ProfileId getProfileId() {
        return profileId;
    }

    public boolean may(Role role) {
        return roles.contains(role);
    }

    public void check(Role role) {
        if (!may(role)) {
            throw new AccessDeniedException("Missing role " + role);
        }
    }

    public void check(StaticAction action, AbstractId<?> id) {
        // For example, READ with a profile id checks Role.read of that id's TYPE,value text.
        check(action.role(id.asString()));
    }

    public Map<Role, AuthorizationResult> has(Set<Role> wanted) {
        Map<Role, AuthorizationResult> results = new LinkedHashMap<>();
        // The LinkedHashMap keeps the iteration order of the wanted set, mapping each role to OK
        // or DENIED.
        wanted.forEach(role -> results.put(role, may(role) ? AuthorizationResult.OK : AuthorizationResult.DENIED));
        return results;
    }

    public List<Role> filterRoles(List<Role> wanted) {
        // Keeps the input order, and repeats of a granted role stay repeated.
        return wanted.stream().filter(this::may).toList();
    }

    public Set<Role> searchRoles() {
        // Returns the unmodifiable granted set itself, not a copy.
        return roles;
    }
}
