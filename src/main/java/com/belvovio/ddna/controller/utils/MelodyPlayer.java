package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.belvovio.ble.note_t;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.configuration.Melody;

/**
 * Plays a Melody through an AudioTrack on a background thread, at most one playback per player.
 */
public class MelodyPlayer {

	/**
	 * TAG for logging
	 */
	private static final String TAG = MelodyPlayer.class.getCanonicalName();
	
	/**
	 * Sampling rate in Hz
	 */
	private static final int SAMPLERATEHZ = 8000;
	
	/**
	 * Timeout to stop the playing thread in millis
	 */
	private static final int THREAD_TIMEOUT = 2000;
	
	/**
	 * Data melody to be played
	 */
	private Melody melody = null;
	
	/**
	 * Flag to play the melody
	 */
	private boolean isPlaying = false;
	
	/**
	 * Thread playing melody
	 */
	private Thread playingThread;
	
	/**
	 * Synchronization object
	 */
	private static final Object syncObject = new Object();
	
	/**
	 * Default empty constructor
	 */
	public MelodyPlayer() {
		
	}
	
	/**
	 * Constructor with a melody to play
	 * @param melody Melody to play
	 */
	public MelodyPlayer(Melody melody) {
		this.melody = melody;
	}
	
	/**
	 * Stop playback before the object is collected
	 */
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
    }
	
	/**
	 * Get the melody to be played
	 * @return the melody
	 */
	public Melody getMelody() {
		return melody;
	}

	/**
	 * Set the melody to be played
	 * @param melody the melody
	 */
	public void setMelody(Melody melody) {
		this.melody = melody;
	}

	/**
	 * Get the playing status
	 * @return true while playing
	 */
	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Set the playing status
	 * @param playing the new status
	 */
	public void setPlaying(boolean playing) {
		isPlaying = playing;
	}
	
	/**
	 * Play the melody once. Throws IllegalStateException if no melody is set.
	 */
	public void play(final Context context) throws IllegalStateException {
		play(context, false);
	}

	/**
	 * Play the melody, optionally in a loop. Throws IllegalStateException if no melody is set.
	 */
	public void play(final Context context, final boolean loop) throws IllegalStateException {
		// Playing is only possible once a melody has been set.
		if(melody == null) {
			throw new IllegalStateException();
		}
		// Stopping first keeps two threads from writing audio at once.
		if(isPlaying) {
			stop();
		}
		
		// The lock is static, so all players serialize their start and stop steps.
		synchronized (syncObject) {
			playingThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					int minSize =AudioTrack.getMinBufferSize( SAMPLERATEHZ, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT );
					AudioTrack audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 
							SAMPLERATEHZ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							minSize, AudioTrack.MODE_STREAM);
					AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					if (manager != null) {
						int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
						// The music stream is raised to its maximum for playback and restored once
						// the loop ends; with no AudioManager nothing plays at all.
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						do {
							audioTrack.play();
							note_t[] notes = melody.getNotes();
							for(int i=0; i < notes.length && isPlaying; i++) {
								generateTone(audioTrack, notes[i].getmNote(), notes[i].getmTempo());
							}
							try {
								// The one second pause lets buffered samples drain before stop
								// cuts them off.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							audioTrack.stop();
						} while (isPlaying && loop);
						audioTrack.release();
						manager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
					}
					if (playingThread == Thread.currentThread()) {
						isPlaying = false;
					}
				}
			});
			// Set before start, so the thread sees the playing status from its first note.
			isPlaying = true;
			playingThread.start();
		}
	}
	
	/**
	 * Stop the melody
	 */
	public void stop() {
		Logger.debug(TAG, "MelodyPlayer stop");
		synchronized (syncObject) {
			if(isPlaying){
				isPlaying = false;
				if(playingThread != null && playingThread.isAlive()) {
					try {
						// Waits at most two seconds, so a long note can still be playing after
						// stop returns.
						playingThread.join(THREAD_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Generates a tone
	 */
	private void generateTone(AudioTrack audioTrack, double frequency, int duration)
	{
		// Samples needed for the note, e.g. 250 ms at 8000 Hz gives 2000 samples.
		int length = (duration * SAMPLERATEHZ) / 1000;
		
		short[] soundBuffer = new short[length];
		
		double period = SAMPLERATEHZ / frequency;
		
		// overall volume
		short scale = Short.MAX_VALUE;
		
		for (int i = 0; i < length; i++) 
		{
			soundBuffer[i] = (short)(scale * Math.sin(2 * Math.PI * i / period));
		}

		// number of samples to smooth transitions with
		int smoothingLength = length / 20;
		
		// smoothing at the beginning and end means that there are no sharp
		// transitions in volume, meaning that the clicking is gone
		// a range of samples are ramped in from 0% volume to 100% volume when 
		// fading in, the opposite for fading out
		for(int i = 0; i < smoothingLength; i++) {
			soundBuffer[i] = (short) (soundBuffer[i] * i / smoothingLength);
		}
		
		for(int i = length - smoothingLength; i < length; i++) {
			soundBuffer[i] = (short) (soundBuffer[i] * (length - i) / smoothingLength);
		}

		audioTrack.write(soundBuffer, 0, soundBuffer.length);
	}
}
