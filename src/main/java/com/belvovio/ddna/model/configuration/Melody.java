package com.belvovio.ddna.model.configuration;

import com.belvovio.ble.note_t;

/**
 * A named tune: the notes (frequency and duration) the key or the phone plays.
 */
public class Melody {
    public enum MELODY {RING, RTTTL1, RTTTL2, RTTTL3, RTTTL4, RTTTL5, ELISE, SLOW_RISE}

    private final MELODY melodyId;
    private final String name;
    private final note_t[] notes;

    public Melody(MELODY melodyId, String name, note_t[] notes) {
        this.melodyId = melodyId;
        this.name = name;
        this.notes = notes;
    }

    public MELODY getMelodyId() {
        return melodyId;
    }

    public String getName() {
        return name;
    }

    public note_t[] getNotes() {
        return notes;
    }
}
