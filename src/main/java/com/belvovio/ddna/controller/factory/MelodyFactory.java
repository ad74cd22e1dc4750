/*
 * Builds a fixed catalog of melodies once, when the class is initialized, and hands them out by
 * id. Each melody is an array of note_t pitch and length pairs. Five entries come from RTTTL text
 * converted by RTTTLParser.parse, and three are written out note by note. The static block fills
 * one shared list in a fixed order. getMelody scans that list for the first matching id, so
 * insertion order decides both lookups and the default. getBeep returns a short sequence held
 * outside the list, so it never appears in getMelodies or getMelody.
 */
package com.belvovio.ddna.controller.factory;

import com.belvovio.ble.note_t;
import com.belvovio.ddna.controller.utils.RTTTLParser;
import com.belvovio.ddna.model.configuration.Melody;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static state and static methods. All data is ready once the static initializer below
 * has run on first use of the class.
 */
public class MelodyFactory {
    /**
     * Four steps: NOTE_NONE for 1, C7 for 5, NOTE_NONE for 100, C7 for 10. It is tagged RING but
     * is never added to the list, so id lookups never reach it.
     */
    private static Melody beep = new Melody(
            Melody.MELODY.RING,
            "Beep",
            new note_t[]{
                    new note_t(note_t.NOTE_NONE, (short) 1),
                    new note_t(note_t.NOTE_C7, (short) 5),
                    new note_t(note_t.NOTE_NONE, (short) 100),
                    new note_t(note_t.NOTE_C7, (short) 10)
            }
    );
    /**
     * Tagged RING like the listed Ring entry, yet kept out of the list. getMelody(RING) therefore
     * returns the listed Ring melody, and this sequence is reached only through getBeep.
     */
    private static Melody successBeep = new Melody(
            Melody.MELODY.RING,
            "SuccessBeep",
            new note_t[]{
                    new note_t(note_t.NOTE_NONE, (short) 1),
                    new note_t(note_t.NOTE_F4, (short) 100),
                    new note_t(note_t.NOTE_NONE, (short) 20),
                    new note_t(note_t.NOTE_C5, (short) 780)
            }
    );
    /**
     * Shared catalog, filled only by the static block below. Order matters because getMelody
     * returns the first id match and falls back to index 0.
     */
    private static List<Melody> melodies = new ArrayList<>();

    static {
        // Added first, so this entry is the fallback for unmatched ids. The header d=4,o=5,b=100
        // sets a quarter-note default length, octave 5 and 100 beats per minute. So "8g." is a
        // dotted eighth G in octave 5, and "2c6" is a half-note C in octave 6. Parsing runs during
        // class initialization, so an exception thrown by the parser here would stop the class
        // from loading.
        melodies.add(
                new Melody(
                        Melody.MELODY.RTTTL1,
                        "American",
                        RTTTLParser.parse(
                                "American:d=4,o=5,b=100:8g.,16e,c,e,g,2c6,8e.6,16d6,c6,e,f#,2g,g,e.6,8d6,c6,2b,8a.,16b,c6,c6,g,e,c"
                        )
                )
        );

        // The default length here is a sixteenth (d=16), so a bare "c6" lasts a sixteenth while
        // "4c6" lasts a quarter, at 80 beats per minute.
        melodies.add(
                new Melody(
                        Melody.MELODY.RTTTL2,
                        "Bolero",
                        RTTTLParser.parse(
                                "Bolero:d=16,o=5,b=80:c6,8c6,b,c6,d6,c6,b,a,8c6,c6,a,4c6,8c6,b,c6,a,g,e,f,2g,g,f,e,d,e,f,g,a,4g,4g,g,a,b,a,g,f,e,d,e,d,8c,8c,c,d,8e,8f,4d,2g"
                        )
                )
        );

        // Written out directly instead of parsed. Every step uses length 160, so the rhythm comes
        // only from the order of notes, which span octaves 3 to 6.
        melodies.add(
                new Melody(
                        Melody.MELODY.ELISE,
                        "Elise",
                        new note_t[]{
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_DS6, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_DS6, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_B5, (short) 160),
                                new note_t(note_t.NOTE_D6, (short) 160),
                                new note_t(note_t.NOTE_C6, (short) 160),
                                new note_t(note_t.NOTE_A3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A4, (short) 160),
                                new note_t(note_t.NOTE_C5, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_A5, (short) 160),
                                new note_t(note_t.NOTE_E3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_GS4, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_GS5, (short) 160),
                                new note_t(note_t.NOTE_B5, (short) 160),
                                new note_t(note_t.NOTE_A3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A4, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_DS6, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_DS6, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_B5, (short) 160),
                                new note_t(note_t.NOTE_D6, (short) 160),
                                new note_t(note_t.NOTE_C6, (short) 160),
                                new note_t(note_t.NOTE_A3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A4, (short) 160),
                                new note_t(note_t.NOTE_C5, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_A5, (short) 160),
                                new note_t(note_t.NOTE_E3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_GS4, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_GS5, (short) 160),
                                new note_t(note_t.NOTE_B5, (short) 160),
                                new note_t(note_t.NOTE_A3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A4, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_C6, (short) 160),
                                new note_t(note_t.NOTE_D6, (short) 160),
                                new note_t(note_t.NOTE_C4, (short) 160),
                                new note_t(note_t.NOTE_G4, (short) 160),
                                new note_t(note_t.NOTE_C5, (short) 160),
                                new note_t(note_t.NOTE_G5, (short) 160),
                                new note_t(note_t.NOTE_F6, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_G3, (short) 160),
                                new note_t(note_t.NOTE_G4, (short) 160),
                                new note_t(note_t.NOTE_B4, (short) 160),
                                new note_t(note_t.NOTE_F5, (short) 160),
                                new note_t(note_t.NOTE_E6, (short) 160),
                                new note_t(note_t.NOTE_D6, (short) 160),
                                new note_t(note_t.NOTE_A3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A4, (short) 160),
                                new note_t(note_t.NOTE_E5, (short) 160),
                                new note_t(note_t.NOTE_D6, (short) 160),
                                new note_t(note_t.NOTE_C6, (short) 160),
                                new note_t(note_t.NOTE_E3, (short) 160),
                                new note_t(note_t.NOTE_E4, (short) 160),
                                new note_t(note_t.NOTE_A5, (short) 160)
                        }
                )
        );

        // d=8 makes each bare note an eighth at 180 beats per minute. "d#6" is a sharp in octave
        // 6, while a bare "g" takes the default octave 5.
        melodies.add(
                new Melody(
                        Melody.MELODY.RTTTL3,
                        "Halloween",
                        RTTTLParser.parse(
                                "Halloween:d=8,o=5,b=180:d6,g,g,d6,g,g,d6,g,d#6,g,d6,g,g,d6,g,g,d6,g,d#6,g,c#6,f#,f#,c#6,f#,f#,c#6,f#,d6,f#,c#6,f#,f#,c#6,f#,f#,c#6,f#,d6,f#"
                        )
                )
        );

        // In RTTTL "p" marks a pause, so "8p" is an eighth-length pause and "2b." is a dotted half
        // B. By the RTTTL convention a quarter at b=170 lasts 60000/170, about 353 ms.
        melodies.add(
                new Melody(
                        Melody.MELODY.RTTTL4,
                        "Jingle Bells",
                        RTTTLParser.parse("Jingle Bells:d=4,o=5,b=170:b,b,b,p,b,b,b,p,b,d6,g.,8a,2b.,8p,c6,c6,c6.,8c6,c6,b,b,8b,8b,b,a,a,b,2a,2d6")
                )
        );

        // Three C5-D5-E5 runs at length 200, split by NOTE_NONE steps of 150. This is the entry
        // getMelody(RING) returns, since the RING-tagged fields above are not in the list.
        melodies.add(
                new Melody(
                        Melody.MELODY.RING,
                        "Ring",
                        new note_t[]{
                                new note_t(note_t.NOTE_C5, (short) 200),
                                new note_t(note_t.NOTE_D5, (short) 200),
                                new note_t(note_t.NOTE_E5, (short) 200),
                                new note_t(note_t.NOTE_NONE, (short) 150),
                                new note_t(note_t.NOTE_C5, (short) 200),
                                new note_t(note_t.NOTE_D5, (short) 200),
                                new note_t(note_t.NOTE_E5, (short) 200),
                                new note_t(note_t.NOTE_NONE, (short) 150),
                                new note_t(note_t.NOTE_C5, (short) 200),
                                new note_t(note_t.NOTE_D5, (short) 200),
                                new note_t(note_t.NOTE_E5, (short) 200)
                        }
                )
        );

        // The same C5-to-C6 scale three times, with lengths doubling from 50 to 100 to 200. The
        // runs are separated by NOTE_NONE steps of 500, for 26 steps in all (8+1+8+1+8).
        melodies.add(
                new Melody(
                        Melody.MELODY.SLOW_RISE,
                        "Slow Rise",
                        new note_t[]{
                                new note_t(note_t.NOTE_C5, (short) 50),
                                new note_t(note_t.NOTE_D5, (short) 50),
                                new note_t(note_t.NOTE_E5, (short) 50),
                                new note_t(note_t.NOTE_F5, (short) 50),
                                new note_t(note_t.NOTE_G5, (short) 50),
                                new note_t(note_t.NOTE_A5, (short) 50),
                                new note_t(note_t.NOTE_B5, (short) 50),
                                new note_t(note_t.NOTE_C6, (short) 50),
                                new note_t(note_t.NOTE_NONE, (short) 500),
                                new note_t(note_t.NOTE_C5, (short) 100),
                                new note_t(note_t.NOTE_D5, (short) 100),
                                new note_t(note_t.NOTE_E5, (short) 100),
                                new note_t(note_t.NOTE_F5, (short) 100),
                                new note_t(note_t.NOTE_G5, (short) 100),
                                new note_t(note_t.NOTE_A5, (short) 100),
                                new note_t(note_t.NOTE_B5, (short) 100),
                                new note_t(note_t.NOTE_C6, (short) 100),
                                new note_t(note_t.NOTE_NONE, (short) 500),
                                new note_t(note_t.NOTE_C5, (short) 200),
                                new note_t(note_t.NOTE_D5, (short) 200),
                                new note_t(note_t.NOTE_E5, (short) 200),
                                new note_t(note_t.NOTE_F5, (short) 200),
                                new note_t(note_t.NOTE_G5, (short) 200),
                                new note_t(note_t.NOTE_A5, (short) 200),
                                new note_t(note_t.NOTE_B5, (short) 200),
                                new note_t(note_t.NOTE_C6, (short) 200)
                        }
                )
        );

        // The RTTTL text is one string joined with + across lines. Its header name TwinkleT is
        // separate from the display name given as the second argument. Every note carries an
        // explicit 16 or 8 prefix, so the default d=4 never applies; b=60 still sets the tempo.
        melodies.add(
                new Melody(
                        Melody.MELODY.RTTTL5,
                        "Twinkle",
                        RTTTLParser.parse(
                                "TwinkleT:d=4,o=5,b=60:" +
                                        "16c#6,16c#6,16g#6,16g#6,16a#6,16a#6,16g#6,16p,16f#6,16f#6,16e#6,16e#6,16d#6,8c#6,16p," +
                                        "16g#6,16g#6,16f#6,16f#6,16e#6,16e#6,8d#6,16p,16g#6,16f#6,16f#6,16e#6,16e#6,8d#6,16p," +
                                        "16c#6,16c#6,16g#6,16g#6,16a#6,16g#6,16p,16f#6,16f#6,16e#6,16e#6,16d#6,16d#6,8c#6"
                        )
                )
        );
    }

    /**
     * Returns the shared list itself, not a copy. A caller that adds, removes or reorders entries
     * changes what getMelody finds and which entry becomes the fallback.
     */
    public static List<Melody> getMelodies() {
        return melodies;
    }

    /**
     * Linear scan in list order that returns the first melody whose id matches. With the list as
     * built, any id not carried by an entry gets index 0, the American melody. get(0) cannot throw
     * while the list holds at least one entry.
     */
    public static Melody getMelody(Melody.MELODY melodyId) {
        for (Melody m :
                melodies) {
            // == compares references, so only the identical constant object matches.
            if (m.getMelodyId() == melodyId) {
                return m;
            }
        }
        // Unknown id: fall back to the first melody
        return melodies.get(0);
    }

    /**
     * Returns the SuccessBeep sequence, the same shared instance on every call: NOTE_NONE for 1,
     * F4 for 100, NOTE_NONE for 20, then C5 for 780.
     */
    public static Melody getBeep() {
        return successBeep;
    }
}
