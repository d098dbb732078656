// Stand-in for the maker's permission client library, which is not to be had: a role is the plain
// string "action@target", granted to a caller through the "roles" claim of its token.
package de.braretix.permission.client.model;

import java.util.Optional;
import java.util.UUID;

public final class Role {
    private static final String TENANT_PREFIX = "TENANT,";

    private final String value;

    private Role(String value) {
        this.value = value;
    }

    public static Role create(String name) {
        return new Role(name);
    }

    public static Role read(String target) {
        return new Role("read@" + target);
    }

    public static Role manage(String target) {
        return new Role("manage@" + target);
    }

    public static Role manager(String target) {
        return new Role("manager@" + target);
    }

    public static Role writeApp(CoreApp app, UUID tenantId) {
        return new Role("write@APP," + app + "," + TENANT_PREFIX + tenantId);
    }

    public static Role exportApp(CoreApp app, UUID tenantId) {
        return new Role("export@APP," + app + "," + TENANT_PREFIX + tenantId);
    }

    public Optional<UUID> getTenantId() {
        int start = value.indexOf(TENANT_PREFIX);
        if (start < 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(value.substring(start + TENANT_PREFIX.length())));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
