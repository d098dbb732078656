/*
 * Base of the typed ids. It pairs a value with its ItemType and derives text form, permission
 * role, JSON and equality from both.
 */
package de.braretix.people.model;

import com.fasterxml.jackson.annotation.JsonValue;
import de.braretix.permission.client.model.Role;
import java.util.Objects;

/**
 * An id of one item type. Its text form is "TYPE,value", which is also how it goes to JSON.
 */
public abstract class AbstractId<T> {
    private final T id;
    private final ItemType type;

    protected AbstractId(T id, ItemType type) {
        // A null value throws NullPointerException here, while the type is not checked.
        this.id = Objects.requireNonNull(id);
        this.type = type;
    }

    public T getId() {
        return id;
    }

    public String asString() {
        return type + "," + id;
    }

    public Role asPermissionRole() {
        return Role.create(asString());
    }

    @JsonValue
    @Override
    public String toString() {
        return asString();
    }

    @Override
    public boolean equals(Object o) {
        // Ids of different types never compare equal, even when their values match.
        return o instanceof AbstractId<?> other && type == other.type && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping both consistent.
        return Objects.hash(type, id);
    }
}
