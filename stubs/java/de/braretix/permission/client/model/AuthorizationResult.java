// Stand-in for the maker's permission client library: the answer for one role.
package de.braretix.permission.client.model;

public enum AuthorizationResult {
    OK,
    DENIED
}
