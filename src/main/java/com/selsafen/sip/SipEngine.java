/*
 * Runs as a sticky foreground service that owns the SIP stack. register builds a new Session on
 * the single worker thread, sends REGISTER with digest authentication, and schedules refresh at
 * half the granted time. Meanwhile the session's reader thread feeds replies to transact and
 * requests to the CallManager. fetchOpcode stands apart, using its own short-lived socket to ask
 * the provisioning server and answering through an OpcodeCallback. Outcomes reach the screens as
 * status broadcasts, and SipSettings.loggedIn tracks whether the last registration succeeded.
 * After a transport failure, a new start makes onStartCommand schedule a fresh registration.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.jeoprime.dialer.app.R;
import com.selsafen.account.SipAccount;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.OpcodeCallback;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zoolu.b.f.e;

/*
 * The SIP user agent: it runs as a foreground service, asks the provisioning server for an
 * operator code, registers the subscriber and carries its calls (callManager). It tells the
 * screens what happens by broadcasting SettingsPreferenceActivity.statusAction with a status.
 */
public class SipEngine extends Service
{
	/**
	 * One shared generator for tags, Call-IDs and Via branches.
	 */
	static final Random random = new Random();
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
	 */
	static SipEngine instance;

	public CallManager callManager;
	/** The registration that this engine holds now. */
	Session session;
	/** Runs the registrations and the DTMF digits one after another, and the refreshes and retries when they are due. */
	final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, new java.util.concurrent.ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable task)
		{
			Thread thread = new Thread(task, "sip-worker");
			// Daemon, so the worker never keeps the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static SipEngine getInstance()
	{
		return instance;
	}

	public static Session getSession()
	{
		// Null when the service is not running or no registration has been attempted yet.
		return instance == null ? null : instance.session;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Created before any session exists, because the session reader hands requests to it.
		this.callManager = new CallManager(this);
		Notification notification = new Notification.Builder(this).setContentTitle(getString(R.string.app_name))
				.setContentText("Ready for calls").setSmallIcon(R.drawable.keypadiconon).build();
		// Runs in the foreground under notification id 1 while the engine waits for calls.
		startForeground(1, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a start after the transport failed (2011): register again once AppPrefs.serviceDelay seconds have passed
		final Session failed = this.session;
		// Only a session whose reader saw the socket fail leads to a retry; a plain repeat start
		// only keeps the service sticky.
		if (failed != null && failed.failed)
			this.worker.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					// The retry is skipped if another register or a shutdown replaced or closed
					// the session in the meantime.
					if (SipEngine.this.session == failed && !failed.closed)
						register();
				}
			}, (long) (AppPrefs.serviceDelay * 1000), TimeUnit.MILLISECONDS);
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		shutdown();
		this.worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		this.worker.shutdown();
		// Cleared so that getInstance and getSession report no service.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered; the static getInstance is the way in.
		return null;
	}

	public void requestOpcode(String opcode)
	{
		fetchOpcode(opcode, StartActivity.instance);
	}

	/** Fetches the operator's settings again, for the dial screen (the server moved). */
	public void loadOpcode(String opcode)
	{
		fetchOpcode(opcode, MainActivity.instance);
	}

	/** Asks the provisioning server for the operator code, trying every AppPrefs.opcodeDelay seconds, three times. */
	void fetchOpcode(final String opcode, final OpcodeCallback callback)
	{
		// Runs on its own thread and socket, outside the worker, so it never waits behind
		// registrations.
		new Thread("sip-opcode")
		{
			@Override
			public void run()
			{
				e reply = null;
				try
				{
					DatagramSocket socket = new DatagramSocket();
					socket.connect(new InetSocketAddress(AppPrefs.provisioningHost, AppPrefs.provisioningPort));
					// Each receive waits opcodeDelay seconds; 1.1 gives 1100 ms, so three silent
					// tries take about 3.3 s.
					socket.setSoTimeout((int) (AppPrefs.opcodeDelay * 1000));
					String uri = "sip:" + opcode + "@" + AppPrefs.provisioningHost + ":" + AppPrefs.provisioningPort;
					// The operator code is the user part of an OPTIONS request to the provisioning
					// server, and the same request, with the same branch, is sent on every try.
					e request = Session.newRequest("OPTIONS", uri, socket, "<" + uri + ">;tag=" + tag(), "<" + uri + ">", tag(), 1);
					// Stops at the first datagram received, whatever its status.
					for (int attempt = 0; attempt < 3 && reply == null; attempt++)
					{
						Session.send(socket, request);
						reply = Session.receive(socket);
					}
					socket.close();
				}
				catch (IOException unreachable)
				{
					// no answer
				}
				// An unreachable server and three silent tries both end in onConnectionTimeout;
				// only a 200 counts as a valid code, and any other status as invalid.
				if (reply == null)
					callback.onConnectionTimeout();
				else if (reply.status() == 200)
					callback.onOpcodeResponse(reply);
				else
					callback.onInvalidOpcode();
			}
		}.start();
	}

	/** Registers the saved account at its server, through the outbound proxy where one is set. */
	public void register()
	{
		// Queued on the worker, so registrations never overlap and run after those queued earlier.
		this.worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Any earlier session is shut without unregistering, which ends its reader quietly
				// and makes its pending refresh skip.
				Session session = SipEngine.this.session;
				if (session != null)
					session.shut();
				NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// With no connected network it broadcasts and stops; the old session is already
				// shut.
				if (network == null || !network.isConnected())
				{
					broadcast(1001);
					return;
				}
				SipAccount account = SettingsPreferenceActivity.getAccount(SipEngine.this);
				try
				{
					// Made the engine's session before registering, so getSession and the call
					// manager already see it.
					session = SipEngine.this.session = new Session(SipEngine.this, account);
				}
				catch (IOException failed)
				{
					// Opening the socket failed, which gives the same status that the reader
					// broadcasts when the transport fails.
					broadcast(2011);
					return;
				}
				// Asks for an hour; refresh then uses what the switch granted.
				int status = session.register(3600);
				SipSettings.loggedIn = status == 200;
				if (status == 200)
					refresh(session);
				// A session whose transport failed during REGISTER has already broadcast 2011, so
				// nothing more is sent. Otherwise 200 maps to the registered status, no reply to
				// 2019, 603, 301 and 403 to their own statuses, and anything else to 1001.
				if (!session.failed)
					broadcast(status == 200 ? SettingsPreferenceActivity.registered : status == 0 ? 2019 : status == 603 ? 2016 : status == 301 ? 2018 : status == 403 ? 403 : 1001);
			}
		});
	}

	/** Registers the session again halfway through the time that the switch granted, while it is the engine's own. */
	void refresh(final Session session)
	{
		// A grant of 3600 seconds, for example, schedules the next REGISTER 1,800,000 ms later,
		// which is half an hour.
		this.worker.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// A replaced, closed or failed session stops refreshing, so each session has at
				// most one refresh chain.
				if (SipEngine.this.session != session || session.closed || session.failed)
					return;
				// A refused or unanswered refresh falls back to a full register with a new
				// session.
				if (session.register(3600) == 200)
					refresh(session);
				else if (!session.failed)
					register();
			}
		}, session.granted * 500L, TimeUnit.MILLISECONDS);
	}

	/** Ends the call, the registration and the service. */
	public void shutdown()
	{
		// hangUp runs before close, so a BYE or CANCEL still leaves on the open socket.
		this.callManager.hangUp();
		if (this.session != null)
			this.session.close();
		SipSettings.loggedIn = false;
		stopForeground(true);
		stopSelf();
	}

	void broadcast(int status)
	{
		// Every status goes out on the same action, with its code in the status extra.
		sendBroadcast(new Intent(SettingsPreferenceActivity.statusAction).putExtra("status", status));
	}

	static String tag()
	{
		// Masking clears the sign bit, so the tag is 1 to 16 lowercase hex digits with no minus
		// sign.
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	static String md5(String text)
	{
		try
		{
			// Lowercase hex of the MD5 of the UTF-8 text, padded to 32 digits because BigInteger
			// drops leading zeros.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		}
		catch (Exception impossible)
		{
			// Java requires every platform to support MD5 and UTF-8, so this is not expected to
			// happen.
			throw new IllegalStateException(impossible);
		}
	}

	/*
	 * The subscriber's signalling: one UDP socket to the server (or its outbound proxy), the
	 * registration on it, and a reader that hands responses to the requests waiting for them
	 * and requests to the call manager.
	 */
	public static final class Session implements Runnable
	{
		final SipEngine engine;
		final SipAccount account;
		final DatagramSocket socket;
		final String domain;
		/**
		 * Every REGISTER of this session reuses this Call-ID and the From tag below, with a rising
		 * CSeq.
		 */
		final String callId = tag();
		final String fromTag = tag();
		/**
		 * Pending transactions keyed by Call-ID plus CSeq text; the reader thread fills these
		 * queues while transact waits on them.
		 */
		final Map<String, BlockingQueue<e>> waiting = new ConcurrentHashMap<String, BlockingQueue<e>>();
		/**
		 * The last digest answer, sent again with later REGISTERs until a new challenge replaces
		 * it.
		 */
		String authorization;
		int cseq = 0;
		/** The seconds that the switch granted the last registration. */
		int granted;
		volatile boolean closed;
		volatile boolean failed;

		Session(SipEngine engine, SipAccount account) throws IOException
		{
			this.engine = engine;
			this.account = account;
			// The domain is host:port and goes into every URI, while packets go to the proxy when
			// one is set.
			this.domain = account.host + ":" + account.port;
			boolean proxy = account.outboundHost != null && account.outboundHost.length() > 0;
			this.socket = new DatagramSocket();
			// Connected, so sends need no address and only datagrams from that peer are received.
			this.socket.connect(new InetSocketAddress(proxy ? account.outboundHost : account.host, proxy ? account.outboundPort : account.port));
			Thread reader = new Thread(this, "sip-reader");
			// Started in the constructor, so requests may reach the call manager before register
			// runs.
			reader.setDaemon(true);
			reader.start();
		}

		public String address()
		{
			return "<sip:" + this.account.userName + "@" + this.domain + ">";
		}

		/** Sends REGISTER, answering the digest challenge; gives the final status, 0 for none. */
		int register(int expires)
		{
			String uri = "sip:" + this.domain;
			e reply = null;
			// At most two tries: the first may draw a 401 challenge, and the second carries the
			// answer; a second 401 ends the loop with status 401.
			for (int attempt = 0; attempt < 2; attempt++)
			{
				// Each try is a new request with the next CSeq and a fresh branch.
				e request = request("REGISTER", uri, this.address() + ";tag=" + this.fromTag, this.address(), this.callId, ++this.cseq).add("Expires", String.valueOf(expires));
				if (this.authorization != null)
					request.add("Authorization", this.authorization);
				reply = this.transact(request, null);
				if (reply == null || reply.status() != 401)
					break;
				e.Header challenge = reply.e("WWW-Authenticate");
				String realm = challenge.param("realm"), nonce = challenge.param("nonce");
				// Digest without qop: MD5(MD5(user:realm:password):nonce:MD5(REGISTER:uri)).
				String response = md5(md5(this.account.userName + ":" + realm + ":" + this.account.password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
				this.authorization = "Digest username=\"" + this.account.userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
						+ "\", response=\"" + response + "\", algorithm=MD5";
			}
			String granted = reply == null ? "" : reply.value("Expires");
			// The answer's Expires wins when present, otherwise the asked value; a 200 with
			// Expires 1800 gives 1800, and one without gives 3600.
			this.granted = granted.length() > 0 ? Integer.parseInt(granted) : expires;
			return reply == null ? 0 : reply.status();
		}

		/** Unregisters and closes the socket. */
		public void close()
		{
			this.engine.worker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a session still in use is unregistered; a shut or failed one just loses
					// its socket.
					boolean open = !Session.this.closed && !Session.this.failed;
					// from here on a failure of the socket is no news
					Session.this.closed = true;
					if (open)
						Session.this.register(0);
					Session.this.socket.close();
				}
			});
		}

		void shut()
		{
			// Marked closed before its socket closes, so the reader takes the failure as expected
			// and broadcasts nothing.
			this.closed = true;
			this.socket.close();
		}

		e request(String method, String uri, String from, String to, String callId, int cseq)
		{
			// Every session request carries this socket's Contact.
			return newRequest(method, uri, this.socket, from, to, callId, cseq).add("Contact", this.contact());
		}

		static e newRequest(String method, String uri, DatagramSocket socket, String from, String to, String callId, int cseq)
		{
			// Each new request gets a new branch, while resends inside transact reuse the same
			// message and so the same branch.
			return new e(method + " " + uri + " SIP/2.0")
					.add("Via", "SIP/2.0/UDP " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + ";branch=z9hG4bK" + tag())
					.add("Max-Forwards", "70").add("From", from).add("To", to).add("Call-ID", callId).add("CSeq", cseq + " " + method);
		}

		/**
		 * Sends a request, again after 0.5, 1 and 2 seconds while nothing answers, and gives its final
		 * response (null for none); provisional responses go to the listener and end the resending.
		 */
		e transact(e request, CallManager.Listener provisional)
		{
			// Responses are matched by Call-ID plus the whole CSeq header, such as "abc 2 INVITE";
			// a CANCEL shares the INVITE's number but not its method, so the two wait apart.
			String key = request.value("Call-ID") + " " + request.value("CSeq");
			BlockingQueue<e> replies = new LinkedBlockingQueue<e>();
			this.waiting.put(key, replies);
			try
			{
				long wait = 500;
				boolean heard = false;
				// Without a provisional reply it sends at 0, 0.5, 1.5 and 3.5 s and gives up 7.5 s
				// after the first send. Once one is heard it only waits, up to 60 s per reply, for
				// the final response.
				for (int attempt = 0; attempt < 4 || heard; attempt++)
				{
					if (!heard)
						send(request);
					e reply = replies.poll(heard ? 60000 : wait, TimeUnit.MILLISECONDS);
					// A failed transport ends each waiting transaction at its next wake-up.
					if (reply == null || this.failed)
					{
						if (heard || this.failed)
							return null;
						wait *= 2;
						continue;
					}
					if (reply.status() >= 200)
						return reply;
					heard = true;
					if (provisional != null)
						provisional.on(reply);
				}
				return null;
			}
			catch (InterruptedException stopped)
			{
				return null;
			}
			finally
			{
				// Removed on every exit, so the reader drops late responses to this key.
				this.waiting.remove(key);
			}
		}

		void send(e message)
		{
			try
			{
				send(this.socket, message);
			}
			catch (IOException ex)
			{
				// A send error is only printed; transact then hears nothing and times out.
				ex.printStackTrace();
			}
		}

		static void send(DatagramSocket socket, e message) throws IOException
		{
			byte[] data = message.toString().getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length));
		}

		/** The next message on the socket, or null when none comes within its timeout. */
		static e receive(DatagramSocket socket) throws IOException
		{
			// A datagram longer than 8192 bytes is cut to the buffer.
			byte[] buffer = new byte[8192];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				socket.receive(packet);
			}
			catch (SocketTimeoutException none)
			{
				// Only the provisioning socket sets a timeout; the session's socket blocks until a
				// datagram arrives or the socket closes.
				return null;
			}
			return e.parse(new String(buffer, 0, packet.getLength(), "UTF-8"));
		}

		@Override
		public void run()
		{
			try
			{
				while (!this.closed)
				{
					e message = receive(this.socket);
					// Requests are handled on this reader thread; responses go to the queue of the
					// transaction waiting for them, and are dropped when none waits.
					if (message.isRequest())
						this.engine.callManager.onRequest(message, this);
					else
					{
						BlockingQueue<e> replies = this.waiting.get(message.value("Call-ID") + " " + message.value("CSeq"));
						if (replies != null)
							replies.add(message);
					}
				}
			}
			catch (Exception transport)
			{
				// Closed means shut or close closed the socket on purpose, so nothing is reported.
				if (!this.closed)
				{
					// the transport failed under us: the screens start the engine again
					this.failed = true;
					this.socket.close();
					SipSettings.loggedIn = false;
					this.engine.broadcast(2011);
				}
			}
		}

		InetAddress localAddress()
		{
			return this.socket.getLocalAddress();
		}

		/** Where the switch reaches this subscriber: the socket's own address. */
		String contact()
		{
			// Built from the socket's bound address and port, so the switch reaches the same
			// socket that the reader listens on.
			return "<sip:" + this.account.userName + "@" + this.localAddress().getHostAddress() + ":" + this.socket.getLocalPort() + ">";
		}
	}
}
