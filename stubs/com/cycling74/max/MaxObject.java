// Stand-in for MaxObject of Max's Java API (max.jar), which only Max ships.
// It holds the members D4_med_matrix calls; posts, errors and outlets print
// to standard output as lines of the Max window.
package com.cycling74.max;

import com.cycling74.jitter.JitterMatrix;

public class MaxObject {

    /**
     * In Max this creates the inlets and outlets; here it does nothing.
     */
    protected void declareIO(int inlets, int outlets) {}

    protected void setInletAssist(String[] messages) {}

    protected void setOutletAssist(String[] messages) {}

    // the object has one inlet, so every message comes by inlet 0
    protected int getInlet() {
        return 0;
    }

    public MaxPatcher getParentPatcher() {
        return new MaxPatcher();
    }

    public static void post(String message) {
        System.out.println(message.trim());
    }

    public static void error(String message) {
        System.out.println("error: " + message.trim());
    }

    protected void outlet(int index, float value) {
        print(index, String.valueOf(value));
    }

    protected void outlet(int index, String message, String arg) {
        print(index, message + " " + arg
                + (message.equals("jit_matrix") ? " " + JitterMatrix.cellText(arg) : ""));
    }

    protected void outlet(int index, String message, Atom[] args) {
        StringBuilder line = new StringBuilder(message);
        for (Atom a : args) line.append(' ').append(a);
        print(index, line.toString());
    }

    private static void print(int index, String message) {
        System.out.println("outlet " + index + ": " + message);
    }
}
