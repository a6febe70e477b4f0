/*
 * Captures the device's audio mode, ringer mode and speakerphone flag in static fields and writes
 * them back later, while setInCallMode switches to communication mode. saveAudioState must run
 * before restoreAudioState, because it alone assigns the shared audioManager that
 * restoreAudioState uses.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import com.selsafen.ui2.MainActivity;

public final class AudioModeHelper 
{
	// Audio information
	static int savedMode;
	static int savedRingerMode;
	static boolean savedSpeakerphone;
	static ToneGenerator toneGenerator = null;
	static AudioManager audioManager;
	MediaPlayer player = null;

	public static void saveAudioState()
	{
		audioManager = (AudioManager)MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
		savedMode = audioManager.getMode();
		savedRingerMode = audioManager.getRingerMode();
		savedSpeakerphone= audioManager.isSpeakerphoneOn();
	}

	public static void restoreAudioState()
	{
		// The saved flag is forced to false here, so restoring always switches the speakerphone
		// off.
		if (savedSpeakerphone)
		{
			savedSpeakerphone = false;
		}

		audioManager.setSpeakerphoneOn(savedSpeakerphone);
		audioManager.setMode(savedMode);
		audioManager.setRingerMode(savedRingerMode);
	}

	public static void setInCallMode()
	{
		AudioManager manager = (AudioManager)MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
		manager.setMode(AudioManager.MODE_IN_COMMUNICATION );
	}
	

}
