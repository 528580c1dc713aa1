/*
 * Enumerates exactly four constant directions: up, down, left and right.
 */
package com.quamerio.lib.direction;

public enum Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
