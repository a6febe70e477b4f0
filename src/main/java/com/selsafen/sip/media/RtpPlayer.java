/*
 * Wraps a native codec library for one call. The constructor prepares the library with the
 * 48-value key, opens a codec session and keeps its handle. It then creates a microphone
 * AudioRecord and a voice-call AudioTrack at the codec's sample rate, attaches the enabled
 * platform effects to the recorder, and starts both. playPacket decodes incoming payloads into PCM
 * for the track, while RtpSender reads the recorder and calls encode. Teardown runs through
 * closeIfDone only once finished, closed and pendingClose are all true.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selsafen.sip.session.CallSession;
import com.selsafen.sip.session.Codec;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class RtpPlayer
{
	/**
	 * Runs when the class loads, so the native methods below are bound before any instance calls
	 * them.
	 */
	static
	{ System.loadLibrary( "jnizayan" ); }

	public native int prepare( Object context, short[] key );

	public native int open( int codec, int sessionId, int modes, String mediaFormat );

	public native int close( int call );

	/**
	 * playPacket packs the codec id into the upper 16 bits of parameters and the timestamp into
	 * the lower bits, and treats the return as the number of decoded samples.
	 */
	public native int decode( int info, byte[] data, short[] buffer, int parameters );

	/**
	 * RtpSender passes its read count as both the pcm and timestamp arguments and uses the return
	 * value as the UDP payload length.
	 */
	public native int encode( int info, short[] data, int samples, byte[] buffer, int pcm, int timestamp, int parameters );
	int frameSamples = 160;
	int bufferSize = 0;
	/**
	 * Set by RtpSender's first probe read: true means one 1760-sample read fills the buffer, false
	 * means two 880-sample reads are used.
	 */
	public static boolean fullFrames = true;
	/**
	 * When false, RtpSender stops reading the microphone and sleeps 500 ms per loop until it is
	 * set again.
	 */
	public static boolean sending = true;
	public static String echoKey = "echo";
	public static String noiseKey = "noise";
	public static String gainKey = "gaint";
	public static String prefsName = "settings";

	static boolean echoEnabled = false;
	static boolean noiseEnabled = false;
	static boolean gainEnabled = false;
	
	public static String micBoostKey = "mic_vol_boost";
	

	static String optimizationKey = "optimization";
	public static String label = "";

	/**
	 * Maps keypad characters to codes 0–15: digits map to their own value, '*' to 10, '#' to 11
	 * and 'A' to 'D' to 12–15.
	 */
	private static HashMap<Character, Short> dtmfCodes = new HashMap<Character, Short>()
	{
		{
			put( '0', (short) 0 );
			put( '1', (short) 1 );
			put( '2', (short) 2 );
			put( '3', (short) 3 );
			put( '4', (short) 4 );
			put( '5', (short) 5 );
			put( '6', (short) 6 );
			put( '7', (short) 7 );
			put( '8', (short) 8 );
			put( '9', (short) 9 );
			put( '*', (short) 10 );
			put( '#', (short) 11 );
			put( 'A', (short) 12 );
			put( 'B', (short) 13 );
			put( 'C', (short) 14 );
			put( 'D', (short) 15 );
		}
	};
	private CallSession.Media config = null;
	private Codec codec = null;
	final int mode = AudioTrack.MODE_STREAM;
	public AudioRecord recorder = null;
	int recordBufferSize = 0;
	AudioTrack player = null;
	final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	public boolean useSettings = false;

	SharedPreferences prefs = null;
	String callId = "0";
	InetAddress address = null;
	int port;
	short[] key = new short[48]; // 48 key values for the native codec
	/**
	 * RtpSender uses this counter to open a fresh socket every 50 packets, and the constructor
	 * sets it to 1.
	 */
	int packetCount = 0;
	public boolean running = true;
	public int handle = -1;
	public boolean finished = false;
	public boolean closed = false;
	public int state = 0;
	public boolean pendingClose = false;

	/**
	 * Synchronized and guarded by pendingClose, which is cleared first, so the release runs at
	 * most once. Any exception ends the try block silently, so releases after a failing call are
	 * skipped. The effects are static, so this releases them for every player.
	 */
	final synchronized void closeIfDone()
	{
		if( this.finished && this.closed && this.pendingClose )
		{
			this.pendingClose = false;

			try
			{
				this.close( this.handle );
				this.player.release();
				for( AudioEffect effect : new AudioEffect[] { AudioEffects.echoCanceler, AudioEffects.noiseSuppressor, AudioEffects.gainControl } )
				{
					if( effect != null )
						effect.release();
				}
			} catch( Exception ex )
			{
			}
		}
	}

	public RtpPlayer(int callIdNative,String host,int port, CallSession.Media config)
	{

		this.prefs = PreferenceManager.getDefaultSharedPreferences( MainActivity.appContext );
		// Reads a boolean stored under the key held in prefsName; when it is false, the per-effect
		// preferences below are overridden.
		this.useSettings = this.prefs.getBoolean( prefsName, false );

		this.prepare(MainActivity.instance, this.key );
		this.packetCount = 1;


		try
		{
			this.address = InetAddress.getByName( host );
			this.port = port;
		} catch( UnknownHostException e1 )
		{

			e1.printStackTrace();
		}

		this.codec = config.codec;
		this.config = config;

		// The codec id is ORed into a fixed mode value, and the returned handle is passed to every
		// later decode, encode and close.
		this.handle = this.open( 0x10c00 | config.codec.getCodecId(), callIdNative, 0, host );

		
			this.running = true;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( MainActivity.appContext );
		echoEnabled = settings.getBoolean( echoKey, true );
		noiseEnabled = settings.getBoolean( noiseKey, true );
		gainEnabled = settings.getBoolean( gainKey, true );

		// Without useSettings, all three effects are forced on, whatever the stored preferences
		// say.
		if( this.useSettings == false )
		{
			echoEnabled = true;
			noiseEnabled = true;
			gainEnabled = true;
		}

		// The minimum size is queried for 44100 Hz mono 16-bit, even though the recorder runs at
		// the codec's own rate.
		this.recordBufferSize = AudioRecord.getMinBufferSize( 44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT );

		// Frames per second for 160-sample frames: at 8000 Hz that is 8000 / 160 = 50, and the
		// compound multiply truncates 75.0 back to int 75.
		this.bufferSize = this.config.codec.getSampleRate() / this.frameSamples;
		this.bufferSize *= 1.5; // frames per second, with 50% headroom

		this.recorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_COMMUNICATION, this.codec.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.recordBufferSize );

		int playBufferSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );

		this.player = new AudioTrack( AudioManager.STREAM_VOICE_CALL, this.codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM );

		// Each effect is created on the recorder's audio session, so it processes microphone
		// input. create can return null, which the checks below handle.
		if( Build.VERSION.SDK_INT >= 16 )
		{

			if( echoEnabled && AcousticEchoCanceler.isAvailable() )
			{
				AudioEffects.echoCanceler = AcousticEchoCanceler.create( this.recorder.getAudioSessionId() );

				if( AudioEffects.echoCanceler != null && !AudioEffects.echoCanceler.getEnabled() )
				{
					AudioEffects.echoCanceler.setEnabled( true );
				}
			}

			if( noiseEnabled && NoiseSuppressor.isAvailable() )
			{

				
				NoiseSuppressor noiseSuppressor = AudioEffects.noiseSuppressor = NoiseSuppressor.create( this.recorder.getAudioSessionId() );

				if( noiseSuppressor != null && !noiseSuppressor.getEnabled() )
				{
					noiseSuppressor.setEnabled( true );
				}
			}

			if( gainEnabled && AutomaticGainControl.isAvailable() )
			{
				AutomaticGainControl gainControl = AudioEffects.gainControl = AutomaticGainControl.create( this.recorder.getAudioSessionId() );

				if( gainControl != null && !gainControl.getEnabled() )
				{
					gainControl.setEnabled( true );
				}
			}
		}

		// Both streams start here, so the player is ready for RtpSender and playPacket as soon as
		// construction returns.
		this.recorder.startRecording(); // start recording...

		this.player.play(); // start play sound...

	}



	public final synchronized void playPacket(byte[] packetData, int timestamp)
	{

		// A fresh 2048-sample buffer is allocated for every packet.
		short[] decodeBuffer = new short[2048];
		int samples = this.decode( this.handle, packetData, decodeBuffer, (this.codec.getCodecId() << 16) | timestamp );	

		
		// The boost scales then clamps each sample; for example, 20000 with gain 2.0 gives 40000,
		// which becomes 32767. A negative sample count skips the loop.
		if (AppPrefs.speakerBoostEnabled) {
            for (int i = 0; i < samples; i++) {
                // clamp the boosted sample to the 16-bit range
                decodeBuffer[i] = (short) Math.max(Math.min((int) (decodeBuffer[i] * AppPrefs.speakerGain), 32767), -32768);
            }
        }
		
		// A zero or negative decode result writes nothing, so an undecodable packet is dropped
		// silently.
		if( samples > 0 )
		{

			this.player.write( decodeBuffer, 0, samples );
		}

		
	}

	/**
	 * A static holder shared by all players; the constructor overwrites its fields, and
	 * closeIfDone releases whatever they hold.
	 */
	@SuppressLint( "NewApi" )
	public static final class AudioEffects
	{
		public static AcousticEchoCanceler echoCanceler;
		public static NoiseSuppressor noiseSuppressor;
		public static AutomaticGainControl gainControl;
	}

}
