/*
 * A daemon thread that reads the call's RTP datagrams from the given socket and passes each one,
 * with its RTP timestamp, to the player's playPacket. It checks peer.running at least every 200
 * ms, so stopMedia clearing running ends it, and it closes the socket on the way out.
 */
package com.selsafen.sip.rtp;

import com.selsafen.sip.media.RtpPlayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/* Takes the RTP datagrams that arrive on a sender's socket and plays them through the peer, while it runs. */
public final class RtpReceiver extends Thread
{
	final DatagramSocket socket;
	final RtpPlayer peer;

	/** firstSequence: the sender's packet count when it opened this socket, which names the thread. */
	public RtpReceiver(DatagramSocket socket, RtpPlayer peer, int firstSequence)
	{
		super("rtp-receiver-" + firstSequence);
		this.socket = socket;
		this.peer = peer;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[2048];
		try
		{
			// The short timeout lets the loop notice that running went false within 200 ms, even
			// when no audio arrives.
			this.socket.setSoTimeout(200);
			while (this.peer.running)
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					this.socket.receive(packet);
				}
				catch (SocketTimeoutException idle)
				{
					continue;
				}
				// Copied because the buffer is reused for the next packet.
				byte[] data = Arrays.copyOf(buffer, packet.getLength());
				// Bytes 4 to 7 of the RTP header, read big-endian, are the timestamp; packets
				// shorter than 8 bytes get 0.
				int timestamp = data.length >= 8 ? ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff) : 0;
				this.peer.playPacket(data, timestamp);
			}
		}
		catch (Exception closed)
		{
			// the socket is gone: the call's media has ended
		}
		this.socket.close();
	}
}
