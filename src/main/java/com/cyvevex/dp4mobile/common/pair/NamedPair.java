/*
 * Holds two strings fixed at construction and read back through getFirst and getSecond; either may
 * be null, since the constructor does not check.
 */
package com.cyvevex.dp4mobile.common.pair;

public class NamedPair {
    private final String first;
    private final String second;

    public NamedPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
