/*
 * Defines a 4-byte record that pairs a tone frequency with a tempo, along with named frequency
 * constants in whole hertz. The constants run from NOTE_C1 to NOTE_DS8, with NOTE_NONE as zero.
 * Callers build a note_t, typically from one of these constants plus a tempo, and then call
 * toBuffer to get its wire bytes. The note comes first and the tempo second, both little-endian.
 */
package com.belvovio.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class note_t {

    /**
     * Encoded length of one record: two 2-byte shorts. toBuffer allocates exactly this many bytes,
     * so a new field would need this raised too.
     */
    public static byte SIZEOF = 4;
    /**
     * Zero sits apart from the note values, which rise in whole hertz rounded per note. Octaves
     * therefore only roughly double: A1 55 to A2 110 is exact, but C1 33 leads to C2 65.
     */
    public static short NOTE_NONE = 0;
    //!< None
       public static short NOTE_C1 = 33;
    //!< 33.000000 Hz
    public static short NOTE_CS1 = 35;
        //!< 35.000000 Hz
    public static short NOTE_D1 = 37;
        //!< 37.000000 Hz
    public static short NOTE_DS1 = 39;
        //!< 39.000000 Hz
    public static short NOTE_E1 = 41;
        //!< 41.000000 Hz
    public static short NOTE_F1 = 44;
        //!< 44.000000 Hz
    public static short NOTE_FS1 = 46;
        //!< 46.000000 Hz
    public static short NOTE_G1 = 49;
        //!< 49.000000 Hz
    public static short NOTE_GS1 = 52;
        //!< 52.000000 Hz
    public static short NOTE_A1 = 55;
        //!< 55.000000 Hz
    public static short NOTE_AS1 = 58;
        //!< 58.000000 Hz
    public static short NOTE_B1 = 62;
        //!< 62.000000 Hz
    public static short NOTE_C2 = 65;
        //!< 65.000000 Hz
    public static short NOTE_CS2 = 69;
        //!< 69.000000 Hz
    public static short NOTE_D2 = 73;
        //!< 73.000000 Hz
    public static short NOTE_DS2 = 78;
        //!< 78.000000 Hz
    public static short NOTE_E2 = 82;
        //!< 82.000000 Hz
    public static short NOTE_F2 = 87;
        //!< 87.000000 Hz
    public static short NOTE_FS2 = 93;
        //!< 93.000000 Hz
    public static short NOTE_G2 = 98;
        //!< 98.000000 Hz
    public static short NOTE_GS2 = 104;
        //!< 104.000000 Hz
    public static short NOTE_A2 = 110;
        //!< 110.000000 Hz
    public static short NOTE_AS2 = 117;
        //!< 117.000000 Hz
    public static short NOTE_B2 = 123;
        //!< 123.000000 Hz
    public static short NOTE_C3 = 131;
        //!< 131.000000 Hz
    public static short NOTE_CS3 = 139;
        //!< 139.000000 Hz
    public static short NOTE_D3 = 147;
        //!< 147.000000 Hz
    public static short NOTE_DS3 = 156;
        //!< 156.000000 Hz
    public static short NOTE_E3 = 165;
        //!< 165.000000 Hz
    public static short NOTE_F3 = 175;
        //!< 175.000000 Hz
    public static short NOTE_FS3 = 185;
        //!< 185.000000 Hz
    public static short NOTE_G3 = 196;
        //!< 196.000000 Hz
    public static short NOTE_GS3 = 208;
        //!< 208.000000 Hz
    public static short NOTE_A3 = 220;
        //!< 220.000000 Hz
    public static short NOTE_AS3 = 233;
        //!< 233.000000 Hz
    public static short NOTE_B3 = 247;
        //!< 247.000000 Hz
    public static short NOTE_C4 = 262;
        //!< 262.000000 Hz
    public static short NOTE_CS4 = 277;
        //!< 277.000000 Hz
    public static short NOTE_D4 = 294;
        //!< 294.000000 Hz
    public static short NOTE_DS4 = 311;
        //!< 311.000000 Hz
    public static short NOTE_E4 = 330;
        //!< 330.000000 Hz
    public static short NOTE_F4 = 349;
        //!< 349.000000 Hz
    public static short NOTE_FS4 = 370;
        //!< 370.000000 Hz
    public static short NOTE_G4 = 392;
        //!< 392.000000 Hz
    public static short NOTE_GS4 = 415;
        //!< 415.000000 Hz
    public static short NOTE_A4 = 440;
        //!< 440.000000 Hz
    public static short NOTE_AS4 = 466;
        //!< 466.000000 Hz
    public static short NOTE_B4 = 494;
        //!< 494.000000 Hz
    public static short NOTE_C5 = 523;
        //!< 523.000000 Hz
    public static short NOTE_CS5 = 554;
        //!< 554.000000 Hz
    public static short NOTE_D5 = 587;
        //!< 587.000000 Hz
    public static short NOTE_DS5 = 622;
        //!< 622.000000 Hz
    public static short NOTE_E5 = 659;
        //!< 659.000000 Hz
    public static short NOTE_F5 = 698;
        //!< 698.000000 Hz
    public static short NOTE_FS5 = 740;
        //!< 740.000000 Hz
    public static short NOTE_G5 = 784;
        //!< 784.000000 Hz
    public static short NOTE_GS5 = 831;
        //!< 831.000000 Hz
    public static short NOTE_A5 = 880;
        //!< 880.000000 Hz
    public static short NOTE_AS5 = 932;
        //!< 932.000000 Hz
    public static short NOTE_B5 = 988;
        //!< 988.000000 Hz
    public static short NOTE_C6 = 1047;
    public static short NOTE_CS6 = 1109;
    public static short NOTE_D6 = 1175;
    public static short NOTE_DS6 = 1245;
    public static short NOTE_E6 = 1319;
    public static short NOTE_F6 = 1397;
    public static short NOTE_FS6 = 1480;
        //!< 1480.000000 Hz
    public static short NOTE_G6 = 1568;
        //!< 1568.000000 Hz
    public static short NOTE_GS6 = 1661;
    public static short NOTE_A6 = 1760;
        //!< 1760.000000 Hz
    public static short NOTE_AS6 = 1865;
    public static short NOTE_B6 = 1976;
    public static short NOTE_C7 = 2093;
        //!< 2093.000000 Hz
    public static short NOTE_CS7 = 2217;
    public static short NOTE_D7 = 2349;
    public static short NOTE_DS7 = 2489;
        //!< 2489.000000 Hz
    public static short NOTE_E7 = 2637;
        //!< 2637.000000 Hz
    public static short NOTE_F7 = 2794;
    public static short NOTE_FS7 = 2960;
        //!< 2960.000000 Hz
    public static short NOTE_G7 = 3136;
        //!< 3136.000000 Hz
    public static short NOTE_GS7 = 3322;
    public static short NOTE_A7 = 3520;
        //!< 3520.000000 Hz
    public static short NOTE_AS7 = 3729;
    public static short NOTE_B7 = 3951;
    public static short NOTE_C8 = 4186;
        //!< 4186.000000 Hz
    public static short NOTE_CS8 = 4435;
    public static short NOTE_D8 = 4699;
    /**
     * NOTE_DS8 at 4978 is the highest value and is well under the signed-short limit of 32767, so
     * every constant fits mNote without wrapping.
     */
    public static short NOTE_DS8 = 4978;
    /**
     * Frequency in hertz, usually one of the NOTE_ constants; it fills bytes 0 and 1 of toBuffer's
     * output.
     */
    private short mNote;
    /**
     * Fills bytes 2 and 3 of the output; this class puts no range or unit on it.
     */
    private short mTempo;

    public short getmNote() {
        return mNote;
    }

    public short getmTempo() {
        return mTempo;

    }

    /**
     * The first argument is the note frequency; any short is stored as given.
     */
    public note_t(short note, short tempo) {
        this.mNote = note;
        this.mTempo = tempo;

    }

    /**
     * Allocates a fresh SIZEOF-byte buffer on each call. For NOTE_A4 (440 = 0x01B8) with tempo 100
     * (0x0064), the result is B8 01 64 00.
     */
    public byte[] toBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZEOF);
        // The byte order must be set before the puts. ByteBuffer starts big-endian, which would
        // write 440 as 01 B8.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(mNote);
        buffer.putShort(mTempo);
        // The backing array is exactly the record, because the buffer was allocated at SIZEOF and
        // filled by two shorts.
        return buffer.array();
    }

}
