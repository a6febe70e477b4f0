/*
 * Runs on its own thread per call. It first sends five fixed datagrams to the player's remote
 * address, then probes whether a 1760-sample read fills. It then loops while player.running is
 * true: reading, optionally boosting, encoding and sending. Sending sockets rotate, each paired
 * with an RtpReceiver for peer, and on exit the player is marked finished and closeIfDone is
 * tried.
 */
package com.selsafen.sip.media;

import com.selsafen.sip.rtp.RtpReceiver;
import com.selsafen.ui2.AppPrefs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/*
 * Reads microphone audio while the player is running, encodes it and
 * sends it to the remote address as UDP packets.
 */
public final class RtpSender implements Runnable
{
	final RtpPlayer peer;
	final RtpPlayer player;

	public RtpSender(RtpPlayer player, RtpPlayer peer)
	{
		this.peer = peer;
		this.player = player;
	}

	@Override
	public final void run()
	{
		short[] buff = new short[4048];
		byte[] encodedBuffer = new byte[4048];

		// Zero forces the first loop iteration to create the sending socket.
		this.player.packetCount = 0;

		int readSamples = 0;

		DatagramPacket packet = null;
		int dataLength = 0;
		String data = "";
		DatagramSocket rtpSockets = null;

		try
		{

			// The five datagrams go through a throwaway socket that is closed afterwards; any
			// failure is ignored and the loop still runs.
			rtpSockets = new DatagramSocket();
			data = "543678654322234567889";
			dataLength = data.getBytes().length;
			packet = new DatagramPacket( data.getBytes(), dataLength, this.player.address, this.player.port );
			rtpSockets.send( packet );
			rtpSockets.send( packet );
			rtpSockets.send( packet );
			rtpSockets.send( packet );
			rtpSockets.send( packet );
			rtpSockets.close();
		} catch( Exception ignore )
		{
			if( rtpSockets != null )
				rtpSockets.close();
		}

		// reading...
		readSamples = this.player.recorder.read( buff, 0, 880 * 2 );

		// A short first read selects the two-read path in the loop.
		if( readSamples == 880 * 2 )
			RtpPlayer.fullFrames = true;
		else
			RtpPlayer.fullFrames = false;

		int sequenceNumber = 0;

		while( this.player.running )
		{

			if( RtpPlayer.sending == true )
			{
				if( !RtpPlayer.fullFrames )
				{
					readSamples = this.player.recorder.read( buff, 0, 880 );
					// we read again to make the buffer 1760
					readSamples += this.player.recorder.read( buff, readSamples, 880 );
				} else
				{
					readSamples = this.player.recorder.read( buff, 0, 1760 );
				}

				if( AppPrefs.micBoostEnabled && readSamples > 0 )
				{
					for( int i = 0; i < readSamples; i++ )
					{
						// clamp the boosted sample to the 16-bit range
						buff[i] = (short) Math.max( Math.min( (int) (buff[i] * AppPrefs.micGain), 32767 ), -32768 );
					}
				}
				
				int encodedSamples = this.player.encode( this.player.handle, buff, 0, encodedBuffer, readSamples, readSamples, 0 );

				packet = new DatagramPacket( encodedBuffer, encodedSamples, this.player.address, this.player.port );

				try
				{
					// After a new socket is created, the count is set to 1 and then incremented to
					// 2 before the send. Sends therefore carry counts 2 through 50, which means 49
					// packets per socket before the next rotation.
					if( this.player.packetCount == 50 || this.player.packetCount == 0 )
					{
						rtpSockets = new DatagramSocket();
						// The receiver gets the socket used for sending plus the current sequence
						// number, so replies to these packets arrive on it.
						new RtpReceiver( rtpSockets, this.peer, sequenceNumber ).start();
						this.player.packetCount = 1;
					}

					this.player.packetCount += 1;
					rtpSockets.send( packet );

					sequenceNumber += 1;

				} catch( Exception ex )
				{
					ex.printStackTrace();
				}
			} else
			{
				try
				{
					Thread.sleep( 500 );
				} catch( InterruptedException ignore )
				{

				}
			}
		}

		// Must follow the loop: closeIfDone releases the codec and track only after this flag and
		// the other two are set.
		this.player.finished = true;
		this.player.closeIfDone();
	}
}
