/*
 * The stand-in for the operator's softswitch, which the app's README names: on
 * 127.0.0.1 it provisions the app (OPTIONS), is its SIP registrar, handles the
 * calls it makes and places calls to it (echoing their RTP), and serves the
 * subscriber HTTP API (balance, transfers, rates, recharges, password).
 * Every answer comes from the seed data (seed.properties) and what has happened
 * since; SIP messages are parsed and built with org.zoolu.b.f.e.
 */
package softswitch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Collectors;
import org.zoolu.b.f.e;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Seed entries named "subscriber.<id>" become the subscriber table, and other "operator.", "rate."
 * and "pin." entries are looked up as requests arrive. start() opens the two UDP SIP sockets and
 * the HTTP server, and it must run before callSubscriber or any client traffic. Each SIP socket
 * runs a daemon thread that parses every datagram with e.parse and passes it to handle, which
 * dispatches by method and shares the registrations, calls (keyed by Call-ID), digits and balances
 * with the HTTP handlers. All these are guarded by the switch's own lock, through synchronized
 * methods and blocks. stop() closes the sockets and the calls' RTP sockets under that lock, then
 * stops HTTP outside it.
 */
public class Softswitch {
	private static final String HOST = "127.0.0.1", REALM = "softswitch", ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REGISTER";
	private static final Map<String, String> CODECS = Map.of("0", "PCMU/8000", "8", "PCMA/8000", "101", "telephone-event/8000");
	private static final Pattern AUDIO = Pattern.compile("m=audio \\d+ RTP/AVP(?: \\d+)*? ([08])\\b"), SIGNAL = Pattern.compile("Signal=\\s*(\\S+)"),
		KEY = Pattern.compile("code:\\s*'?([^,'}]*)'?\\s*,\\s*pin:\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*,\\s*password:\\s*'((?:[^'\\\\]|\\\\.)*)'");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A subscriber as seeded: "<password>,<balance>,<active|blocked>,<call limit>". */
	private static final class Subscriber {
		String password;
		double balance;
		final boolean blocked;
		final int limit;

		Subscriber(String[] fields) {
			this.password = fields[0].trim();
			this.balance = Double.parseDouble(fields[1].trim());
			this.blocked = fields[2].trim().equals("blocked");
			this.limit = Integer.parseInt(fields[3].trim());
		}
	}

	/** Where a subscriber's REGISTER came from, the socket it reached, and until when it holds. */
	private record Registration(InetSocketAddress contact, DatagramSocket socket, long until) {}

	/**
	 * One call of a subscriber (user): made by the app (outgoing, charged to the user) or
	 * placed to it by callSubscriber. It has its own RTP socket, echoed until the call ends.
	 */
	private final class Call {
		final String id, user, number, tag, branch = branch();
		final boolean outgoing;
		final DatagramSocket sip, rtp;
		final InetSocketAddress remote;
		final Set<String> infos = new HashSet<>();
		final CompletableFuture<Integer> result = new CompletableFuture<>();
		String local, party;
		int cseq = 1;
		double rate;
		e invite, last;
		long answered;
		boolean ended;

		Call(String id, String user, String number, boolean outgoing, DatagramSocket sip, InetSocketAddress remote) {
			this.id = id;
			this.tag = tag(id);
			this.user = user;
			this.number = number;
			this.outgoing = outgoing;
			this.sip = sip;
			this.remote = remote;
			try {
				this.rtp = new DatagramSocket(new InetSocketAddress(HOST, 0));
			} catch (SocketException noPort) {
				throw new UncheckedIOException(noPort);
			}
			daemon(this::echo);
		}

		String uri() { return "sip:" + this.user + "@" + address(this.remote); }

		private void echo() {
			byte[] buffer = new byte[2048];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					this.rtp.receive(packet);
					Softswitch.this.echoed.incrementAndGet();
					this.rtp.send(packet);
				}
			} catch (IOException ended) { // the call ended and closed its socket
			}
		}
	}

	private final int sipPort, movedPort, httpPort;
	private final Properties seed = new Properties();
	private final Map<String, Subscriber> subscribers = new HashMap<>();
	private final Map<String, Registration> registrations = new HashMap<>();
	private final Map<String, Call> calls = new HashMap<>();
	private final Map<String, List<String>> digits = new HashMap<>();
	private final Map<String, List<Object[]>> recharges = new HashMap<>();
	private final List<Object[]> transfers = new ArrayList<>();
	private final Set<String> usedPins = new HashSet<>();
	private final AtomicInteger echoed = new AtomicInteger();
	private volatile boolean answering = true, moved;
	private DatagramSocket server, movedServer;
	private HttpServer http;

	public Softswitch() { this("stubs/softswitch/seed.properties"); }
	public Softswitch(String seedPath) { this(seedPath, 5070, 5072, 8090); }

	public Softswitch(String seedPath, int sipPort, int movedPort, int httpPort) {
		this.sipPort = sipPort;
		this.movedPort = movedPort;
		this.httpPort = httpPort;
		try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), UTF_8)) {
			this.seed.load(reader);
		} catch (IOException unreadable) {
			throw new UncheckedIOException(unreadable);
		}
		for (String name : this.seed.stringPropertyNames())
			if (name.startsWith("subscriber."))
				this.subscribers.put(name.substring("subscriber.".length()), new Subscriber(this.seed.getProperty(name).split(",")));
	}

	public synchronized void start() throws IOException {
		this.server = this.listen(this.sipPort);
		this.movedServer = this.listen(this.movedPort);
		this.http = HttpServer.create(new InetSocketAddress(HOST, this.httpPort), 0);
		this.http.createContext("/", this::serve);
		this.http.start();
	}

	public void stop() {
		synchronized (this) {
			for (DatagramSocket socket : new DatagramSocket[] { this.server, this.movedServer })
				if (socket != null)
					socket.close();
			for (Call call : this.calls.values())
				call.rtp.close();
		}
		// outside the lock: stopping waits for the HTTP dispatcher, whose request may be waiting for the lock
		if (this.http != null)
			this.http.stop(0);
	}

	/** false: every SIP datagram goes unanswered. */
	public void setAnswering(boolean answering) { this.answering = answering; }

	/** The operator's server moves from the SIP port to the moved port. */
	public void moveOperator() { this.moved = true; }

	public synchronized boolean isRegistered(String user) { return this.registration(user) != null; }
	public synchronized String balance(String user) { return this.subscribers.containsKey(user) ? money(this.subscribers.get(user).balance) : null; }
	public synchronized List<String> dtmf(String user) { return new ArrayList<>(this.digits.getOrDefault(user, List.of())); }
	public synchronized String password(String user) { return this.subscribers.containsKey(user) ? this.subscribers.get(user).password : null; }
	public int rtpPacketsEchoed() { return this.echoed.get(); }

	/** Calls the user's registered contact from fromNumber: 200 answered, 603 rejected (or another final status), 0 no answer. */
	public int callSubscriber(String user, String fromNumber) {
		Call call;
		synchronized (this) {
			Registration registration = this.registration(user);
			if (registration == null)
				return 0;
			call = new Call(hex(8) + "@" + HOST, user, fromNumber, false, registration.socket(), registration.contact());
			String from = "<sip:" + fromNumber + "@" + address(call.sip) + ">";
			call.local = from + ";tag=" + call.tag;
			call.party = "<" + call.uri() + ">";
			this.calls.put(call.id, call);
			send(call, sdp(this.request(call, "INVITE", 1, call.branch).add("Contact", from), call.rtp, "0 8 101"));
		}
		try {
			return call.result.get(10, TimeUnit.SECONDS);
		} catch (Exception noAnswer) {
			this.terminate(call);
			return 0;
		}
	}

	/** Ends the user's current call from the switch's side. */
	public synchronized void hangUp(String user) {
		for (Call call : this.calls.values())
			if (call.user.equals(user))
				this.terminate(call);
	}

	// SIP

	private DatagramSocket listen(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, port));
		daemon(() -> this.receive(socket));
		return socket;
	}

	private void receive(DatagramSocket socket) {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (this.answering)
					this.handle(socket, (InetSocketAddress) packet.getSocketAddress(), e.parse(new String(packet.getData(), 0, packet.getLength(), UTF_8)));
			} catch (IOException closed) { // stop() closed the socket
			} catch (RuntimeException malformed) {
				System.err.println("softswitch: dropped a datagram: " + malformed);
			}
		}
	}

	private synchronized void handle(DatagramSocket socket, InetSocketAddress source, e message) {
		if (!message.isRequest()) {
			this.response(message);
			return;
		}
		Call call = this.calls.get(message.value("Call-ID"));
		switch (message.method()) {
			case "ACK" -> { }
			case "OPTIONS" -> send(socket, source, this.provision(message));
			case "REGISTER" -> send(socket, source, this.register(socket, source, message));
			case "INVITE" -> this.invite(socket, source, message, call);
			case "CANCEL", "BYE", "INFO" -> this.dialog(socket, source, message, call);
			default -> send(socket, source, message.reply("405 Method Not Allowed", tag(message)).add("Allow", ALLOW));
		}
	}

	private e provision(e options) {
		String code = e.user(options.requestUri()), header = this.seed.getProperty("operator." + code + ".header");
		if (header == null)
			return options.reply("404 Not Found", tag(options));
		return options.reply("200 OK", tag(options)).add("out", HOST + ":" + this.sipPort).add("si", this.operatorServer())
			.add("bal", "http://" + HOST + ":" + this.httpPort + "/balance?").add("hd", header).add("ft", this.seed.getProperty("operator." + code + ".footer", ""));
	}

	private e register(DatagramSocket socket, InetSocketAddress source, e register) {
		String target = register.requestUri().replaceFirst("^sip:([^@]*@)?", "").replaceFirst(";.*", "");
		if (!target.equals(this.operatorServer()))
			return register.reply("301 Moved Permanently", tag(register)).add("Contact", "<sip:" + this.operatorServer() + ">");
		e.Header authorization = register.e("Authorization");
		if (authorization == null)
			return register.reply("401 Unauthorized", tag(register)).add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + hex(16) + "\", algorithm=MD5");
		String user = e.user(register.value("From"));
		Subscriber subscriber = this.subscribers.get(user);
		if (subscriber == null || !digest(user, subscriber.password, authorization).equals(authorization.param("response")))
			return register.reply("403 Forbidden", tag(register));
		if (subscriber.blocked)
			return register.reply("603 Decline", tag(register));
		int expires = expires(register);
		if (expires > 0)
			this.registrations.put(user, new Registration(source, socket, System.currentTimeMillis() + expires * 1000L));
		else
			this.registrations.remove(user);
		e ok = register.reply("200 OK", tag(register)).add("Expires", String.valueOf(expires));
		return expires > 0 ? ok.add("Contact", "<sip:" + user + "@" + address(source) + ">;expires=" + expires) : ok;
	}

	private void invite(DatagramSocket socket, InetSocketAddress source, e invite, Call known) {
		if (known != null) {
			send(known, known.last);
			return;
		}
		String caller = e.user(invite.value("From")), number = e.user(invite.requestUri()), prefix = this.prefix(number);
		Subscriber subscriber = this.subscribers.get(caller);
		String refusal = this.registration(caller) == null ? "403 Forbidden"
			: subscriber.blocked ? "603 Decline"
			: this.active(caller) >= subscriber.limit ? "503 Service Unavailable"
			: this.subscribers.containsKey(number) && this.active(number) > 0 ? "486 Busy Here"
			: prefix == null ? "404 Not Found"
			: subscriber.balance <= 0 ? "402 Payment Required" : null;
		if (refusal != null) {
			send(socket, source, invite.reply(refusal, tag(invite)));
			return;
		}
		Call call = new Call(invite.value("Call-ID"), caller, number, true, socket, source);
		call.invite = invite;
		call.rate = Double.parseDouble(this.seed.getProperty("rate." + prefix));
		call.local = invite.value("To") + ";tag=" + call.tag;
		call.party = invite.value("From");
		this.calls.put(call.id, call);
		send(call, invite.reply("100 Trying", null));
		send(call, call.last = invite.reply("180 Ringing", call.tag));
		// Every call the switch accepts is answered by the switch itself 300 ms after the 180,
		// with a 200 whose SDP points at the call's own echo socket. No called party is ever
		// reached, so the answer never depends on the dialled number beyond its rate prefix.
		CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> this.answer(call));
	}

	private synchronized void answer(Call call) {
		if (call.ended || call.answered > 0)
			return;
		Matcher audio = AUDIO.matcher(call.invite.body);
		call.answered = System.currentTimeMillis();
		e ok = call.invite.reply("200 OK", call.tag).add("Contact", "<sip:" + call.number + "@" + address(call.sip) + ">");
		send(call, call.last = sdp(ok, call.rtp, audio.find() ? audio.group(1) : "0"));
	}

	/** CANCEL, BYE and INFO: 200, then what they do to their call. */
	private void dialog(DatagramSocket socket, InetSocketAddress source, e request, Call call) {
		if (call == null) {
			send(socket, source, request.reply("481 Call/Transaction Does Not Exist", tag(request)));
			return;
		}
		send(socket, source, request.reply("200 OK", call.tag));
		Matcher signal = SIGNAL.matcher(request.body);
		switch (request.method()) {
			case "CANCEL" -> {
				if (call.answered == 0)
					this.terminate(call);
			}
			case "BYE" -> this.end(call);
			default -> {
				if (signal.find() && call.infos.add(request.value("CSeq")))
					this.digits.computeIfAbsent(call.user, user -> new ArrayList<>()).add(signal.group(1));
			}
		}
	}

	/** A final response to an INVITE that callSubscriber sent: ACK it and hand its status over. */
	private void response(e response) {
		Call call = this.calls.get(response.value("Call-ID"));
		if (call == null || call.outgoing || !response.method().equals("INVITE") || response.status() < 200)
			return;
		call.party = response.value("To");
		send(call, this.request(call, "ACK", 1, call.branch));
		if (response.status() >= 300)
			this.end(call);
		else if (call.answered == 0 && !call.ended)
			call.answered = System.currentTimeMillis();
		call.result.complete(response.status());
	}

	/** Ends a call from the switch's side: BYE once answered, else 487 to the app's INVITE or CANCEL of the switch's. */
	private synchronized void terminate(Call call) {
		if (call.ended)
			return;
		if (call.answered > 0)
			send(call, this.request(call, "BYE", ++call.cseq, branch()));
		else if (call.outgoing)
			send(call, call.last = call.invite.reply("487 Request Terminated", call.tag));
		else
			send(call, this.request(call, "CANCEL", 1, call.branch));
		this.end(call);
	}

	/** Closes the call's media and charges an answered call of the app's: seconds / 60 * rate per minute. */
	private void end(Call call) {
		if (call.ended)
			return;
		call.ended = true;
		call.rtp.close();
		if (call.outgoing && call.answered > 0)
			this.subscribers.get(call.user).balance -= (System.currentTimeMillis() - call.answered) / 1000.0 / 60 * call.rate;
	}

	private e request(Call call, String method, int cseq, String branch) {
		return new e(method + " " + call.uri() + " SIP/2.0").add("Via", "SIP/2.0/UDP " + address(call.sip) + ";branch=" + branch)
			.add("Max-Forwards", "70").add("From", call.local).add("To", call.party).add("Call-ID", call.id).add("CSeq", cseq + " " + method);
	}

	private static e sdp(e message, DatagramSocket rtp, String formats) {
		StringBuilder body = new StringBuilder("v=0\r\no=softswitch " + rtp.getLocalPort() + " 1 IN IP4 " + HOST + "\r\ns=softswitch\r\nc=IN IP4 " + HOST
			+ "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP " + formats + "\r\n");
		for (String format : formats.split(" "))
			body.append("a=rtpmap:").append(format).append(' ').append(CODECS.get(format)).append("\r\n");
		message.add("Content-Type", "application/sdp").body = body.toString();
		return message;
	}

	private String operatorServer() { return HOST + ":" + (this.moved ? this.movedPort : this.sipPort); }

	private Registration registration(String user) {
		Registration registration = this.registrations.get(user);
		return registration != null && registration.until() > System.currentTimeMillis() ? registration : null;
	}

	private long active(String user) { return this.calls.values().stream().filter(call -> !call.ended && call.user.equals(user)).count(); }

	/** The longest prefix of the number that has a rate, or null. */
	private String prefix(String number) {
		String digits = number.replaceAll("\\D", "");
		for (int length = digits.length(); length > 0; length--)
			if (this.seed.containsKey("rate." + digits.substring(0, length)))
				return digits.substring(0, length);
		return null;
	}

	private static int expires(e register) {
		e.Header contact = register.e("Contact");
		String expires = register.e("Expires") != null ? register.value("Expires") : contact != null ? contact.param("expires") : null;
		return expires != null && expires.trim().matches("\\d+") ? Integer.parseInt(expires.trim()) : 3600;
	}

	private static String digest(String user, String password, e.Header authorization) {
		String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5("REGISTER:" + authorization.param("uri"));
		return md5(ha1 + ":" + authorization.param("nonce") + ":" + ha2);
	}

	private static void send(Call call, e message) { send(call.sip, call.remote, message); }

	private static void send(DatagramSocket socket, SocketAddress to, e message) {
		byte[] bytes = message.toString().getBytes(UTF_8);
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, to));
		} catch (IOException closed) { // stopped: there is nothing left to send on
		}
	}

	// HTTP

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), body = null;
		int status = 400;
		try {
			Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
			form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			synchronized (this) {
				body = path.equals("/balance") ? this.balanceKey(form.getOrDefault("key", "")) : this.subscriberApi(path, form);
			}
			status = body != null ? 200 : path.equals("/balance") ? 403 : 404;
		} catch (RuntimeException malformed) { // a form or key that does not decode: 400
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.equals("/balance") ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The balance, base64, for a base64 key "{code:..,pin:'..',password:'..'}" naming the operator and a subscriber; else null. */
	private String balanceKey(String key) {
		Matcher fields = KEY.matcher(new String(Base64.getMimeDecoder().decode(key), UTF_8));
		Subscriber subscriber = fields.find() && this.seed.containsKey("operator." + fields.group(1) + ".header") ? this.login(unescape(fields.group(2)), unescape(fields.group(3))) : null;
		return subscriber == null ? null : Base64.getEncoder().encodeToString(money(subscriber.balance).getBytes(UTF_8));
	}

	private String subscriberApi(String path, Map<String, String> form) {
		String id = form.getOrDefault("subscriberId", "");
		Subscriber me = this.login(id, form.get("subscriberPwd"));
		switch (path) {
			case "/subscriber/transferamount":
				return this.transfer(id, me, form.getOrDefault("to", ""), form.getOrDefault("amount", ""));
			case "/subscriber/transferhistory":
				String from = form.getOrDefault("fromdate", ""), to = form.getOrDefault("todate", "");
				return records(me == null ? List.of() : this.transfers.stream()
					.filter(record -> (record[1].equals(id) || record[3].equals(id)) && within((String) record[7], from, to)).toList());
			case "/subscriber/rechargehistory":
				return records(me == null ? List.of() : this.recharges.getOrDefault(id, List.of()));
			case "/subscriber/changepassword":
				Subscriber subscriber = this.login(id, form.get("oldPassword"));
				String fresh = form.getOrDefault("newPassword", "");
				if (subscriber == null)
					return json("status", "failed", "code", "401", "message", "Invalid old password");
				if (!fresh.equals(form.get("rePassword")))
					return json("status", "failed", "code", "400", "message", "Passwords do not match");
				subscriber.password = fresh;
				return json("status", "success", "code", "200", "message", "Password changed successfully");
			case "/subscriber/checkrates":
				String prefix = this.prefix(form.getOrDefault("number", "")), rate = this.seed.getProperty("rate." + prefix, "").trim();
				return me == null ? message("401 INVALID USER") : prefix == null ? message("404 No rate for this number")
					: json("code", 200, "prefix", prefix, "rate", rate, "message", "Rate to " + prefix + ": $" + rate + "/min");
			case "/subscriber/recharge":
				return this.recharge(id, me, form.getOrDefault("pin", "").trim());
			default:
				return null;
		}
	}

	private String transfer(String id, Subscriber me, String to, String amountText) {
		double amount = amountText.trim().matches("-?(\\d+\\.?\\d*|\\.\\d+)") ? Double.parseDouble(amountText.trim()) : 0;
		Subscriber payee = this.subscribers.get(to);
		String refusal = me == null ? "401 INVALID USER" : amount <= 0 ? "400 Negative / 0 Value is  not allowed"
			: to.equals(id) ? "400 You are trying to transfer the amount  yourself" : payee == null ? "404 Account Doesn't has MasterPin"
			: me.balance < amount ? "402 Insufficient Balance In Master Pin" : null;
		if (refusal != null)
			return message(refusal);
		me.balance -= amount;
		payee.balance += amount;
		this.transfers.add(new Object[] { "From-Account", id, "To-Account", to, "Amount", money(amount), "Transferred-Date", LocalDateTime.now().format(DATE) });
		return message("200 Transferred $" + money(amount) + " to " + to);
	}

	private String recharge(String id, Subscriber me, String pin) {
		String amount = this.seed.getProperty("pin." + pin);
		String refusal = me == null ? "401 INVALID USER" : amount == null ? "404 Invalid PIN" : !this.usedPins.add(pin) ? "409 PIN already used" : null;
		if (refusal != null)
			return message(refusal);
		double credit = Double.parseDouble(amount.trim());
		me.balance += credit;
		String masked = pin.length() > 8 ? pin.substring(0, 4) + "*".repeat(pin.length() - 8) + pin.substring(pin.length() - 4) : pin;
		this.recharges.computeIfAbsent(id, user -> new ArrayList<>()).add(new Object[] { "Pin", masked, "Amount", money(credit), "Recharged-Date", LocalDateTime.now().format(DATE) });
		return json("code", 200, "message", "Recharged $" + money(credit), "balance", money(me.balance));
	}

	private Subscriber login(String id, String password) {
		Subscriber subscriber = this.subscribers.get(id);
		return subscriber != null && subscriber.password.equals(password) ? subscriber : null;
	}

	/** Whether a "yyyy-MM-dd HH:mm:ss" date lies within the bounds (empty: open; a shorter "to" covers all that starts with it). */
	private static boolean within(String date, String from, String to) {
		return date.compareTo(from) >= 0 && date.substring(0, Math.min(date.length(), to.length())).compareTo(to) <= 0;
	}

	private static String records(List<Object[]> records) {
		return records.isEmpty() ? message("404 No Record Found") : json("code", 200, "records", records.stream().map(Softswitch::json).toList());
	}

	/** {"code":..,"message":..} from "<code> <message>". */
	private static String message(String answer) { return json("code", Integer.parseInt(answer.substring(0, 3)), "message", answer.substring(4)); }

	/** A JSON object of name, value pairs: strings quoted, lists of objects written as arrays, anything else as is. */
	private static String json(Object... pairs) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(value instanceof String ? quote(value)
				: value instanceof List<?> list ? list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")) : value);
		}
		return json.append('}').toString();
	}

	/** A key's quoted value as written: a backslash keeps the character after it. */
	private static String unescape(String quoted) { return quoted.replaceAll("\\\\(.)", "$1"); }

	private static String quote(Object text) { return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				String[] parts = pair.split("=", 2);
				if (!parts[0].isEmpty())
					form.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
			}
		return form;
	}

	// helpers

	private static String money(double amount) { return String.format(Locale.ROOT, "%.2f", amount); }
	private static String address(InetSocketAddress address) { return address.getHostString() + ":" + address.getPort(); }
	private static String address(DatagramSocket socket) { return HOST + ":" + socket.getLocalPort(); }

	private static String hex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return HexFormat.of().formatHex(random);
	}

	private static String branch() { return "z9hG4bK" + hex(6); }

	/** The switch's tag in a dialog: the same for every answer to requests of that Call-ID. */
	private static String tag(String callId) { return md5(callId).substring(0, 8); }
	private static String tag(e request) { return tag(request.value("Call-ID")); }

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
		} catch (GeneralSecurityException missing) {
			throw new IllegalStateException(missing);
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "softswitch");
		thread.setDaemon(true);
		thread.start();
	}
}
