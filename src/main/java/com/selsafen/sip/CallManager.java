/*
 * Drives the single call the subscriber can have, held in call. makeCall, answer, reject, hangUp
 * and sendDtmf act on it from the screens, while onRequest takes what the switch sends through the
 * session's reader. Requests are built on the engine's current Session. Those within a call come
 * from inDialog, which bumps the call's CSeq, while a CANCEL or a refusal's ACK reuses the
 * INVITE's Via through withVia. startMedia starts audio once a call is answered, and stopMedia
 * ends it. Clearing call before any other step is how a late answer or event learns the call is
 * over.
 */
package com.selsafen.sip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsafen.sip.media.AudioModeHelper;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.RtpSender;
import com.selsafen.sip.session.CallSession;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.utils.ProximityService;

import org.zoolu.b.f.e;

/*
 * The subscriber's calls: dialling out, answering or refusing a call from the switch,
 * DTMF, hanging up, and the audio (RtpPlayer and RtpSender) while a call is answered.
 */
public final class CallManager
{
	/** Where provisional responses go while a request waits for its final one. */
	interface Listener
	{
		/**
		 * Called on the transaction's thread for each response below 200.
		 */
		void on(e response);
	}

	/** The port that the SDP names; the audio itself goes back to whatever address it comes from. */
	static final int mediaPort = 4000;

	final SipEngine engine;
	/**
	 * Volatile because the call thread, the session reader and the screens all read and replace
	 * it; null means no call.
	 */
	volatile CallSession call;

	CallManager(SipEngine engine)
	{
		this.engine = engine;
	}

	public boolean isInCall()
	{
		return this.call != null;
	}

	/** Calls the number: INVITE with an SDP offer, then ACK; the outcome is broadcast. */
	public void makeCall(final String number)
	{
		// The engine must hold a session, which exists only after register has run.
		final SipEngine.Session session = this.engine.session;
		// From carries a fresh tag and the Call-ID is a fresh random tag; CSeq starts at 1, so
		// call.cseq follows and in-dialog requests go on from 2.
		final e invite = session.request("INVITE", "sip:" + number + "@" + session.domain, session.address() + ";tag=" + SipEngine.tag(),
				"<sip:" + number + "@" + session.domain + ">", SipEngine.tag(), 1).add("Content-Type", "application/sdp");
		// A null codec offers both PCMU and PCMA, and the answer's SDP picks one.
		invite.body = CallSession.Media.sdp(session.localAddress().getHostAddress(), mediaPort, null);
		final CallSession call = new CallSession(number, false, invite);
		call.cseq = 1;
		// Set before the thread starts, so hangUp can end a call that is still ringing out.
		this.call = call;
		this.engine.broadcast(2013);
		new Thread("sip-call")
		{
			@Override
			public void run()
			{
				// Blocks this thread until a final response or none; 180 Ringing and 183 Session
				// Progress each raise a broadcast.
				e reply = session.transact(invite, new Listener()
				{
					@Override
					public void on(e response)
					{
						if (response.status() == 180 || response.status() == 183)
							CallManager.this.engine.broadcast(2009);
					}
				});
				if (reply != null)
				{
					// The answer's To holds the far end's tag, which inDialog uses as To for BYE
					// and INFO.
					call.remote = reply.value("To");
					e ack = session.request("ACK", invite.requestUri(), invite.value("From"), reply.value("To"), invite.value("Call-ID"), 1);
					// The ACK of a refusal (300 or above) belongs to the INVITE's transaction, so
					// it reuses the INVITE's Via and branch; the ACK of a 200 keeps its own new
					// Via.
					session.send(reply.status() >= 300 ? withVia(ack, invite) : ack);
				}
				// hangUp clears call, so a mismatch means the user ended the call meanwhile.
				if (CallManager.this.call != call)
				{
					// hung up before the answer came: the answer ends at once
					if (reply != null && reply.status() == 200)
						session.send(inDialog(call, session, "BYE"));
					return;
				}
				// Status 0 stands for no final response at all.
				int status = reply == null ? 0 : reply.status();
				if (status == 200)
				{
					call.answered = true;
					startMedia(call, CallSession.Media.fromSdp(reply.body));
					CallManager.this.engine.broadcast(2008);
					return;
				}
				CallManager.this.call = null;
				// Busy (486, 600), not found or declined (404, 603), unavailable (503), and
				// anything else including no reply each broadcast their own status.
				CallManager.this.engine.broadcast(status == 486 || status == 600 ? 2005 : status == 404 || status == 603 ? 2007 : status == 503 ? 2017 : 2003);
			}
		}.start();
	}

	/** Ends the call: BYE once answered, CANCEL before the answer, a refusal for a call still ringing here. */
	public void hangUp()
	{
		// The call is taken and the field cleared first, so other threads that check call see it
		// as ended.
		CallSession call = this.call;
		SipEngine.Session session = this.engine.session;
		if (call == null || session == null)
			return;
		this.call = null;
		stopMedia(call);
		// The branch follows the call's state. A call ringing here is refused with 603 on its own
		// INVITE. An answered call in either direction gets a BYE. An outgoing call not yet
		// answered gets a CANCEL. transact blocks this thread for up to about 7.5 seconds of
		// resending.
		if (call.incoming && !call.answered)
			session.send(call.invite.reply("603 Decline", call.localTag));
		else if (call.answered)
			session.transact(inDialog(call, session, "BYE"), null);
		else
		{
			// The CANCEL copies the INVITE's request URI, From, To, Call-ID and CSeq number 1,
			// because it must match the INVITE it ends.
			e cancel = session.request("CANCEL", call.invite.requestUri(), call.invite.value("From"), call.invite.value("To"), call.invite.value("Call-ID"), 1);
			session.transact(withVia(cancel, call.invite), null);
		}
	}

	/** Answers the ringing call with an SDP answer and starts its audio. */
	public void answer()
	{
		CallSession call = this.call;
		SipEngine.Session session = this.engine.session;
		if (call == null || !call.incoming)
			return;
		// The caller's offer sets the codec and also the c= host and m= port that the audio is
		// sent to.
		CallSession.Media offer = CallSession.Media.fromSdp(call.invite.body);
		// Uses the same localTag as the 180 Ringing, so the caller sees one dialog.
		e ok = call.invite.reply("200 OK", call.localTag).add("Contact", session.contact()).add("Content-Type", "application/sdp");
		ok.body = CallSession.Media.sdp(session.localAddress().getHostAddress(), mediaPort, offer.codec);
		// Set before sending, so a BYE or a hangUp that follows treats the call as answered.
		call.answered = true;
		session.send(ok);
		startMedia(call, offer);
	}

	/** Refuses the ringing call. */
	public void reject()
	{
		CallSession call = this.call;
		// Only a call that is still ringing here is refused; an answered one is left to hangUp.
		if (call != null && call.incoming && !call.answered)
			hangUp();
	}

	/** Sends a DTMF digit to the far end (SIP INFO), on the engine's worker, so that the digits leave in the order they were pressed. */
	public void sendDtmf(String digit)
	{
		final CallSession call = this.call;
		final SipEngine.Session session = this.engine.session;
		// Digits pressed before the answer are dropped.
		if (call == null || !call.answered)
			return;
		// Built on the caller's thread, so each digit takes its CSeq in press order; the single
		// worker thread then sends them in that order, each waiting for its reply.
		final e info = inDialog(call, session, "INFO").add("Content-Type", "application/dtmf-relay");
		// Digit 5, for example, gives the body Signal=5 followed by Duration=160.
		info.body = "Signal=" + digit + "\r\nDuration=160\r\n";
		this.engine.worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				session.transact(info, null);
			}
		});
	}

	/** A request that the switch sent: a call to the subscriber, its end (BYE, or CANCEL while it rings), or anything within a call. */
	void onRequest(e request, SipEngine.Session session)
	{
		String method = request.method();
		CallSession call = this.call;
		// A request belongs to the current call when its Call-ID matches the Call-ID of the call's
		// INVITE.
		boolean ours = call != null && call.invite.value("Call-ID").equals(request.value("Call-ID"));
		// An ACK gets no response, and here it needs no action.
		if (method.equals("ACK"))
			return;
		if (method.equals("INVITE") && !ours)
		{
			// Only one call at a time: a new INVITE while any call is held gets 486 Busy Here.
			if (call != null)
			{
				session.send(request.reply("486 Busy Here", SipEngine.tag()));
				return;
			}
			// The caller's number is the user part of From; the tag chosen here goes into every
			// response and into the From of in-dialog requests.
			CallSession incoming = new CallSession(e.user(request.value("From")), true, request);
			incoming.localTag = SipEngine.tag();
			this.call = incoming;
			session.send(request.reply("180 Ringing", incoming.localTag));
			// The ringing screen reads the number from here, so it is set before ring().
			SipConstants.callNumber = incoming.number;
			IncomingCallActivity.ring();
			return;
		}
		if (method.equals("INVITE"))
			return; // a resent INVITE of the call already ringing here
		// Everything else gets 200, except a BYE for a call not held, which gets 481; a CANCEL is
		// answered 200 before the 487 below.
		session.send(request.reply(ours || !method.equals("BYE") ? "200 OK" : "481 Call/Transaction Does Not Exist", null));
		// A BYE ends any held call; a CANCEL ends only one still ringing, since an answered call
		// has nothing to cancel.
		if (ours && (method.equals("BYE") || method.equals("CANCEL") && !call.answered))
		{
			// The cancelled INVITE also needs its own final 487, with the tag of the 180.
			if (method.equals("CANCEL"))
				session.send(call.invite.reply("487 Request Terminated", call.localTag));
			this.call = null;
			stopMedia(call);
			this.engine.broadcast(2004);
		}
	}

	/** The request with the Via of another (a CANCEL, or the ACK of a refusal, goes with its INVITE). */
	static e withVia(e request, e from)
	{
		// Copies only the listed headers, so Contact and any body are dropped, and Via, with its
		// branch, comes from the other request.
		e copy = new e(request.firstLine).add("Via", from.value("Via"));
		for (String name : new String[] { "Max-Forwards", "From", "To", "Call-ID", "CSeq" })
			copy.add(name, request.value(name));
		return copy;
	}

	/** A request within the call's dialog, with this side's address and tag as From. */
	static e inDialog(CallSession call, SipEngine.Session session, String method)
	{
		// For a call from the switch the roles swap: From is the INVITE's To plus localTag, To is
		// its From, and the target is its Contact without angle brackets. For a call made here
		// they are the INVITE's From, the answer's To and the request URI.
		String local = call.incoming ? call.invite.value("To") + ";tag=" + call.localTag : call.invite.value("From");
		String to = call.incoming ? call.invite.value("From") : call.remote;
		String target = call.incoming ? call.invite.value("Contact").replaceAll("[<>]", "") : call.invite.requestUri();
		// Pre-increments the call's CSeq, so each in-dialog request takes the next number.
		return session.request(method, target, local, to, call.invite.value("Call-ID"), ++call.cseq);
	}

	/** The audio of an answered call: in-call mode, the proximity sensor, the player and its sender. */
	void startMedia(CallSession call, CallSession.Media media)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.engine);
		AppPrefs.micBoostEnabled = prefs.getBoolean(AppPrefs.micBoostKey, false);
		AppPrefs.speakerBoostEnabled = prefs.getBoolean(AppPrefs.speakerBoostKey, false);
		// A volume preference becomes a gain factor: "100" gives 100/1000 + 1.0 = 1.1, and "500"
		// gives 1.5.
		AppPrefs.micGain = Integer.parseInt(prefs.getString(AppPrefs.micVolumeKey, "100")) / 1000.0 + 1.0;
		AppPrefs.speakerGain = Integer.parseInt(prefs.getString(AppPrefs.speakerVolumeKey, "100")) / 1000.0 + 1.0;
		AudioModeHelper.setInCallMode();
		this.engine.startService(new Intent(this.engine, ProximityService.class));
		call.media = media;
		RtpPlayer.sending = true;
		// The player gets the Call-ID's hash code, the host and port from the far end's SDP, and
		// the media itself.
		call.player = new RtpPlayer(call.invite.value("Call-ID").hashCode(), media.host, media.port, media);
		// The sender runs on its own thread and gets the player as both of its arguments.
		new Thread(new RtpSender(call.player, call.player), "rtp-sender").start();
	}

	/** Stops the call's audio, so that the player closes its codec, and gives the audio state back. */
	void stopMedia(CallSession call)
	{
		RtpPlayer player = call.player;
		// A call that never reached its audio has no player, and the audio state is then left as
		// it is.
		if (player == null)
			return;
		player.closed = true;
		player.pendingClose = true;
		// Clearing running also ends any RtpReceiver loop that reads for this player.
		player.running = false;
		player.recorder.stop();
		player.recorder.release();
		// Undoes the setInCallMode of startMedia.
		AudioModeHelper.restoreAudioState();
	}
}
