/*
 * Mutable holder for a timestamp's accuracy, split into seconds, milliseconds and microseconds.
 * The constructor sets all three parts, and each part can then be read or replaced on its own.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

public final class AccuracyNode {

    private int seconds;
    private int millis;
    private int micros;

    public final int getSeconds() {
        return seconds;
    }

    public final void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public final int getMillis() {
        return millis;
    }

    public final void setMillis(int millis) {
        this.millis = millis;
    }

    public final int getMicros() {
        return micros;
    }

    public final void setMicros(int micros) {
        this.micros = micros;
    }

    /**
     * Values are stored as given, with no range or sign check.
     */
    public AccuracyNode(int seconds, int millis, int micros) {
        this.seconds = seconds;
        this.millis = millis;
        this.micros = micros;
    }
}
