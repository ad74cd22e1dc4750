/*
 * Checks RTTTLParser.parse, which turns a ring-tone string into a note_t array. The string is a
 * name, a colon, an optional "d=,o=,b=" header, a colon, then comma-separated notes. Each note may
 * carry its own duration, sharp, dot and octave. Every case is reduced to "pitch/milliseconds"
 * strings so that a whole melody compares in one assertion.
 */
package com.belvovio.ddna.controller.utils;

import com.belvovio.ble.note_t;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RTTTLParserTest {

    /**
     * Renders each note as pitch and duration. A rest shows pitch 0, and getmTempo carries the
     * note's length in milliseconds, as the expected values show.
     */
    private static List<String> notes(note_t[] melody) {
        List<String> out = new ArrayList<>();
        // Order is kept, so the assertions also check that notes come out in input order.
        for (note_t n : melody) out.add(n.getmNote() + "/" + n.getmTempo());
        return out;
    }

    /**
     * Traced: "4e#.6" is a quarter (500 ms) plus half again (250 ms), giving 750; e raised a
     * semitone is F, at octave 6. "16a#7" is 2000/16, giving 125. "p" is a rest at the default
     * 250.
     */
    @Test
    public void headerSetsDurationOctaveAndTempoNotesTheirOwn() {
        // b=120: a whole note lasts 2000 ms; d=8 gives 250 ms, "4" 500 ms, a dot half again; "#" a semitone up
        assertEquals(List.of(note_t.NOTE_C5 + "/250", note_t.NOTE_F6 + "/750", "0/250", note_t.NOTE_AS7 + "/125"),
                notes(RTTTLParser.parse("t:d=8,o=5,b=120:c,4e#.6,p,16a#7")));
        // no header: quarter notes at octave 6 and 63 bpm
        assertEquals(List.of(note_t.NOTE_C6 + "/952"), notes(RTTTLParser.parse("t:c")));
        // an out-of-range header octave falls back to 6
        assertEquals(List.of(note_t.NOTE_C6 + "/250"), notes(RTTTLParser.parse("t:d=8,o=9,b=120:c")));
    }

    @Test
    public void aNoteOutsideTheTableRestsAndADotMayFollowTheOctave() {
        // header octave 3 is accepted, but the table starts at octave 4
        assertEquals(List.of("0/500"), notes(RTTTLParser.parse("t:d=4,o=3,b=120:c")));
        // The note's own octave 6 overrides the header's 5, and its trailing dot still applies:
        // 250 + 125 = 375.
        assertEquals(List.of(note_t.NOTE_C6 + "/375"), notes(RTTTLParser.parse("t:d=8,o=5,b=120:c6.")));
    }

    @Test
    public void inputWithoutNotesGivesAnEmptyMelody() {
        // An empty string, a string with no colon, and a header followed by nothing each give a
        // zero-length array, not null.
        assertEquals(0, RTTTLParser.parse("").length);
        assertEquals(0, RTTTLParser.parse("no colon at all").length);
        assertEquals(0, RTTTLParser.parse("t:d=4,o=5,b=100:").length);
    }
}
