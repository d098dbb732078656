// Stand-in for the maker's permission client library: the apps that roles can name.
package de.braretix.permission.client.model;

public enum CoreApp {
    PEOPLE
}
