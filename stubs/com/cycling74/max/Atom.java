// Stand-in for Atom of Max's Java API (max.jar): one element of a message.
package com.cycling74.max;

public class Atom {
    private final Object value;

    private Atom(Object value) {
        this.value = value;
    }

    // Max has no boolean: true and false travel as 1 and 0
    public static Atom newAtom(boolean b) {
        return new Atom(b ? 1 : 0);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
