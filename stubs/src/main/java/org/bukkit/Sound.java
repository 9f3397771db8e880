/*
 * Stand-in for the Bukkit API's Sound: only the names that the shipped config.yml and the tests use.
 */
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP
}
