/*
 * Holds a fixed catalogue of melodies plus two short beeps, all built once when the class loads.
 * Each Melody pairs a MELODY id and a display name with a note_t array, written out note by note
 * or produced by RTTTLParser from RTTTL text. getMelodies and getMelody work only on the list, so
 * the beeps never appear in it or in a lookup.
 */
package com.belvovio.ddna.controller;

import com.belvovio.ble.note_t;
import com.belvovio.ddna.controller.utils.RTTTLParser;
import com.belvovio.ddna.model.configuration.Melody;
import com.belvovio.ddna.model.configuration.Melody.MELODY;

import java.util.ArrayList;
import java.util.List;

public class MelodyFactory {

    private static List<Melody> melodies = new ArrayList<Melody>();
    /**
     * The beeps sit outside the list even though they use MELODY.RING, so a lookup for RING finds
     * the Ring entry instead.
     */
    private static Melody successBeep;
    private static Melody beep;
    static {
        beep = new Melody(MELODY.RING, "Beep", new note_t[]{
                new note_t(note_t.NOTE_NONE, (short)1),
                new note_t(note_t.NOTE_C7, (short)5),
                new note_t(note_t.NOTE_NONE,(short)100),
                new note_t(note_t.NOTE_C7, (short)10)
        });

        // Has the same four-step shape as beep but is lower and longer: F4 for 100, a NOTE_NONE
        // step of 20, then C5 for 780.
        successBeep = new Melody(MELODY.RING, "SuccessBeep", new note_t[]{
                new note_t(note_t.NOTE_NONE, (short)1),
                new note_t(note_t.NOTE_F4, (short)100),
                new note_t(note_t.NOTE_NONE,(short)20),
                new note_t(note_t.NOTE_C5, (short)780)
        });

        // RTTTL text is name:defaults:notes. Here d=4,o=5,b=100 gives notes that omit them quarter
        // length, octave 5 and 100 beats per minute. So '8g.' is a dotted eighth G5 and '2c6' is a
        // half-note C6. This entry is first, so it is the lookup fallback.
        melodies.add(new Melody(MELODY.RTTTL1, "American", RTTTLParser.parse("American:d=4,o=5,b=100:8g.,16e,c,e,g,2c6,8e.6,16d6,c6,e,f#,2g,g,e.6,8d6,c6,2b,8a.,16b,c6,c6,g,e,c")));


        // With d=16 at 80 beats per minute, a plain 'c6' is a sixteenth and '4c6' a quarter. The
        // string is split only for length.
        melodies.add(new Melody(MELODY.RTTTL2, "Bolero", RTTTLParser
                .parse("Bolero:d=16,o=5,b=80:c6,8c6,b,c6,d6,c6,b,a,8c6,c6,a,4c6,8c6,b,c6,a,g,e,f,2g,g,f,e,d,e,f,g,a,4g,4g,g,a,b,a,g,f,e,d,e,d," +
                        "8c,8c,c,d,8e,8f,4d,2g")));

        // Written out rather than parsed, with every note at 160, so only pitch changes.
        melodies.add(new Melody(MELODY.ELISE, "Elise", new note_t[]{
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_DS6, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_DS6, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_B5, (short)160),
        new note_t(note_t.NOTE_D6, (short)160),
        new note_t(note_t.NOTE_C6, (short)160),
        new note_t(note_t.NOTE_A3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A4, (short)160),
        new note_t(note_t.NOTE_C5, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_A5, (short)160),


        new note_t(note_t.NOTE_E3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_GS4, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_GS5, (short)160),
        new note_t(note_t.NOTE_B5, (short)160),
        new note_t(note_t.NOTE_A3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A4, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_DS6, (short)160),


        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_DS6, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_B5, (short)160),
        new note_t(note_t.NOTE_D6, (short)160),
        new note_t(note_t.NOTE_C6, (short)160),
        new note_t(note_t.NOTE_A3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A4, (short)160),
        new note_t(note_t.NOTE_C5, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_A5, (short)160),

        new note_t(note_t.NOTE_E3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_GS4, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_GS5, (short)160),
        new note_t(note_t.NOTE_B5, (short)160),
        new note_t(note_t.NOTE_A3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A4, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_C6, (short)160),
        new note_t(note_t.NOTE_D6, (short)160),


        new note_t(note_t.NOTE_C4, (short)160),
        new note_t(note_t.NOTE_G4, (short)160),
        new note_t(note_t.NOTE_C5, (short)160),
        new note_t(note_t.NOTE_G5, (short)160),
        new note_t(note_t.NOTE_F6, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_G3, (short)160),
        new note_t(note_t.NOTE_G4, (short)160),
        new note_t(note_t.NOTE_B4, (short)160),
        new note_t(note_t.NOTE_F5, (short)160),
        new note_t(note_t.NOTE_E6, (short)160),
        new note_t(note_t.NOTE_D6, (short)160),
        new note_t(note_t.NOTE_A3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A4, (short)160),
        new note_t(note_t.NOTE_E5, (short)160),
        new note_t(note_t.NOTE_D6, (short)160),
        new note_t(note_t.NOTE_C6, (short)160),

        new note_t(note_t.NOTE_E3, (short)160),
        new note_t(note_t.NOTE_E4, (short)160),
        new note_t(note_t.NOTE_A5, (short)160)

        }));
        melodies.add(new Melody(MELODY.RTTTL3, "Halloween", RTTTLParser
                .parse("Halloween:d=8,o=5,b=180:d6,g,g,d6,g,g,d6,g,d#6,g,d6,g,g,d6,g,g,d6,g,d#6,g,c#6,f#,f#,c#6,f#,f#,c#6,f#,d6,f#,c#6,f#,f#,c#6,f#,f#,c#6,f#,d6,f#")));
        // 'p' is an RTTTL pause, and a trailing '.' as in '2b.' lengthens a note by half.
        melodies.add(new Melody(MELODY.RTTTL4, "Jingle Bells", RTTTLParser.parse(
                "Jingle Bells:d=4,o=5,b=170:b,b,b,p,b,b,b,p,b,d6,g.,8a,2b.,8p,c6,c6,c6.,8c6,c6,b,b,8b,8b,b,a,a,b,2a,2d6")));


        // Plays the C5, D5, E5 run three times, with a NOTE_NONE step of 150 between runs.
        melodies.add(new Melody(MELODY.RING, "Ring", new note_t[]{
                new note_t(note_t.NOTE_C5, (short)200),
                new note_t(note_t.NOTE_D5, (short)200),
                new note_t(note_t.NOTE_E5, (short)200),
                new note_t(note_t.NOTE_NONE, (short)150),
                new note_t(note_t.NOTE_C5, (short)200),
                new note_t(note_t.NOTE_D5, (short)200),
                new note_t(note_t.NOTE_E5, (short)200),
                new note_t(note_t.NOTE_NONE, (short)150),
                new note_t(note_t.NOTE_C5, (short)200),
                new note_t(note_t.NOTE_D5, (short)200),
                new note_t(note_t.NOTE_E5, (short)200)

        }));

        // Plays the C5-to-C6 scale three times at step values 50, then 100, then 200, separated by
        // NOTE_NONE steps of 500.
        melodies.add(new Melody(MELODY.SLOW_RISE, "Slow Rise", new note_t[]{
                new note_t(note_t.NOTE_C5, (short)50),
                new note_t(note_t.NOTE_D5, (short)50),
                new note_t(note_t.NOTE_E5, (short)50),
                new note_t(note_t.NOTE_F5, (short)50),
                new note_t(note_t.NOTE_G5, (short)50),
                new note_t(note_t.NOTE_A5, (short)50),
                new note_t(note_t.NOTE_B5, (short)50),
                new note_t(note_t.NOTE_C6, (short)50),
                new note_t(note_t.NOTE_NONE, (short)500),
                new note_t(note_t.NOTE_C5, (short)100),
                new note_t(note_t.NOTE_D5, (short)100),
                new note_t(note_t.NOTE_E5, (short)100),
                new note_t(note_t.NOTE_F5, (short)100),
                new note_t(note_t.NOTE_G5, (short)100),
                new note_t(note_t.NOTE_A5, (short)100),
                new note_t(note_t.NOTE_B5, (short)100),
                new note_t(note_t.NOTE_C6, (short)100),
                new note_t(note_t.NOTE_NONE, (short)500),
                new note_t(note_t.NOTE_C5, (short)200),
                new note_t(note_t.NOTE_D5, (short)200),
                new note_t(note_t.NOTE_E5, (short)200),
                new note_t(note_t.NOTE_F5, (short)200),
                new note_t(note_t.NOTE_G5, (short)200),
                new note_t(note_t.NOTE_A5, (short)200),
                new note_t(note_t.NOTE_B5, (short)200),
                new note_t(note_t.NOTE_C6, (short)200)

        }));

        // The RTTTL header name TwinkleT is separate from the display name passed to Melody.
        melodies.add(new Melody(MELODY.RTTTL5, "Twinkle", RTTTLParser.parse("TwinkleT:d=4,o=5,b=60:16c#6,16c#6,16g#6,16g#6,16a#6,16a#6,16g#6,16p," +
                "16f#6,16f#6,16e#6,16e#6,16d#6,8c#6,16p,16g#6,16g#6,16f#6,16f#6,16e#6,16e#6,8d#6,16p," +
                "16g#6,16f#6,16f#6,16e#6,16e#6,8d#6,16p,16c#6,16c#6,16g#6,16g#6,16a#6,16g#6,16p," +
                "16f#6,16f#6,16e#6,16e#6,16d#6,16d#6,8c#6")));



        }

    /**
     * Returns the shared static list itself, so a caller that changes it changes the catalogue for
     * everyone.
     */
    public static List<Melody> getMelodies() {
        return melodies;
    }

    /**
     * A linear search by enum identity, so the first match in list order wins.
     */
    public static Melody getMelody(MELODY mId) {
        for (Melody m : melodies) {
            if (m.getMelodyId() ==  mId)
                return m;
        }
        // An unmatched or null id yields the first melody instead of null.
        return melodies.get(0);
    }
    /**
     * Hands out successBeep, not beep.
     */
    public static Melody getBeep(){ return successBeep;}
}
