/*
 * Shared base for UUID-valued ids, handing the value and its item type to AbstractId.
 */
package de.braretix.people.model;

import java.util.UUID;

public abstract class AbstractUUIDBasedId extends AbstractId<UUID> {
    protected AbstractUUIDBasedId(UUID id, ItemType type) {
        super(id, type);
    }
}
