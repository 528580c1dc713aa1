package com.quamerio.lib.common;

/** class holds a pair of integer values */
public final class IntPair {

    /**
     * Fields are set only in the constructor and have no setters, so a pair never changes after
     * creation.
     */
    private int first;
    private int second;

    public IntPair(int v1, int v2) {
        first = v1;
        second = v2;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
