package com.belvovio.ddna.controller.utils;

import com.belvovio.ble.note_t;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an RTTTL "name:d=..,o=..,b=..:notes" string into note_t values for playback.
 */
public class RTTTLParser {

	//Notes
	static private short notes[] = {
		0, 
		note_t.NOTE_C4, note_t.NOTE_CS4, note_t.NOTE_D4, note_t.NOTE_DS4, note_t.NOTE_E4,
		note_t.NOTE_F4, note_t.NOTE_FS4, note_t.NOTE_G4, note_t.NOTE_GS4, note_t.NOTE_A4,
		note_t.NOTE_AS4, note_t.NOTE_B4,
		note_t.NOTE_C5, note_t.NOTE_CS5, note_t.NOTE_D5, note_t.NOTE_DS5, note_t.NOTE_E5,
		note_t.NOTE_F5, note_t.NOTE_FS5, note_t.NOTE_G5, note_t.NOTE_GS5, note_t.NOTE_A5,
		note_t.NOTE_AS5, note_t.NOTE_B5,
		note_t.NOTE_C6, note_t.NOTE_CS6, note_t.NOTE_D6, note_t.NOTE_DS6, note_t.NOTE_E6,
		note_t.NOTE_F6, note_t.NOTE_FS6, note_t.NOTE_G6, note_t.NOTE_GS6, note_t.NOTE_A6,
		note_t.NOTE_AS6, note_t.NOTE_B6,
		note_t.NOTE_C7, note_t.NOTE_CS7, note_t.NOTE_D7, note_t.NOTE_DS7, note_t.NOTE_E7,
		note_t.NOTE_F7, note_t.NOTE_FS7, note_t.NOTE_G7, note_t.NOTE_GS7, note_t.NOTE_A7,
		note_t.NOTE_AS7, note_t.NOTE_B7
	};
	
	/**
	 * Parse an RTTTL string melody and returns an array of note_t structures
	 */
	public static note_t[] parse(String melodyData) {
		int n;
		int counter = 0;

		// Defaults used when the header omits d, o or b: quarter notes, octave 6, 63 bpm.
		byte octave = 6;
		byte duration = 4;
		byte semitone = 0;
		int bpm = 63;
		note_t nt;
		long wholeNoteMsec = 0;
		long msecDuration = 0;
		List<note_t> noteList = new ArrayList<note_t>();
		
		// Skip title. We don't use it in this implementation.
		for (counter = 0; counter < melodyData.length(); counter++)
			if (melodyData.charAt(counter) == ':')
				break;
		
		// Steps past the colon that ends the title; with no colon, counter moves past the end and
		// no notes are parsed.
		counter++;

		//Default duration
		if ((counter < melodyData.length()) && (melodyData.charAt(counter) == 'd')) {
			// Skips the key letter and the equals sign.
			counter += 2;
			int defaultDuration = 0;
			while (true) {
				if (counter < melodyData.length() && Character.isDigit(melodyData.charAt(counter))) {
					defaultDuration = defaultDuration * 10 + melodyData.charAt(counter) - '0';
					counter++;
				} else {
					break;
				}
			}
			
			if(defaultDuration > 0)
				duration = (byte) defaultDuration;
			else
				duration = 4;

			// Skip comma
			counter++;
		}

		//Octave
		if ((counter < melodyData.length()) && (melodyData.charAt(counter) == 'o')) {
			counter += 2;
			int defaultOctave = melodyData.charAt(counter) - '0';
			// Header octaves outside 3 to 7 fall back to 6.
			if(defaultOctave >= 3 && defaultOctave <= 7)
				octave = (byte) defaultOctave;
			else
				octave = 6;

			// Skip octave digit
			counter++;
			// Skip comma
			counter++;
		}

		//BPM
		if ((counter < melodyData.length()) && (melodyData.charAt(counter) == 'b')) {
			counter += 2;
			bpm = 0;
			while (true) {
				if (counter < melodyData.length() && Character.isDigit(melodyData.charAt(counter))) {
					bpm = bpm * 10 + melodyData.charAt(counter) - '0';
					counter++;
				} else {
					break;
				}
			}
			
			// Skip comma
			counter++;
		}

		// Calculate whole note in ms
		wholeNoteMsec = (1000 * 60 / bpm) * 4;

		while (counter < melodyData.length()) { 
			// Skip comma for next note (or we may be at the end)
			if (melodyData.charAt(counter) == ',')
				counter++;

			// First, get the note note_t
			n = 0;

			semitone = 0;

			// get duration
			while (true) {
				if (counter < melodyData.length() && Character.isDigit(melodyData.charAt(counter))) {
					n = n * 10 + melodyData.charAt(counter) - '0';
					counter++;
				} else {
					break;
				}
			}
			
			msecDuration = 0;
			if(n != 0) {
				// An explicit duration divides the whole note, e.g. 8 gives 2000 / 8 = 250 ms.
				msecDuration = wholeNoteMsec / n;
			} else {
				msecDuration = wholeNoteMsec / duration;
			}

			// Now get the note
			if (counter < melodyData.length()) {
				switch (melodyData.charAt(counter)) {
					case 'c':
						// Values index the notes table by semitone: c is 1, d is 3, and a
						// following sharp adds one.
						semitone = 1;
						break;
					case 'd':
						semitone = 3;
						break;
					case 'e':
						semitone = 5;
						break;
					case 'f':
						semitone = 6;
						break;
					case 'g':
						semitone = 8;
						break;
					case 'a':
						semitone = 10;
						break;
					case 'b':
						semitone = 12;
						break;
					case 'p':
					default:
						semitone = 0;
						break;
				}
				counter++;
			}
	
			// Now, get optional '#' sharp
			if ((counter < melodyData.length()) && (melodyData.charAt(counter) == '#')) {
				semitone++;
				counter++;
			}
	
			// Now, get optional '.' dotted note
			if (counter < melodyData.length() && melodyData.charAt(counter) == '.') {
				// A dotted note lasts half again as long, e.g. 250 ms becomes 375 ms.
				msecDuration += msecDuration / 2;
				counter++;
			}
	
			// Now, get scale (applies to this note only)
			byte noteOctave = octave;
			if (counter < melodyData.length() && Character.isDigit(melodyData.charAt(counter))) {
				noteOctave = (byte)(melodyData.charAt(counter) - '0');
				counter++;
			}

			// The dot may also follow the scale
			if (counter < melodyData.length() && melodyData.charAt(counter) == '.') {
				msecDuration += msecDuration / 2;
				counter++;
			}
	
			// Now play the note
			int noteIndex = ((noteOctave - 4) * 12) + semitone;
			if (semitone != 0 && noteIndex > 0 && noteIndex < notes.length) {
				// Octave 4 c maps to index 1 and octave 7 b to index 48; notes outside the
				// table play as a rest.
				nt = new note_t(
						notes[noteIndex],
						(short) msecDuration);
				noteList.add(nt);
			} else {
				nt = new note_t(note_t.NOTE_NONE,(short)msecDuration);
				noteList.add(nt);
			}
		}
		
		note_t[] melody = new note_t[noteList.size()];
		for(counter = 0; counter <noteList.size(); counter++) {
			melody[counter] = noteList.get(counter);
		}

		return melody;
	}

}
