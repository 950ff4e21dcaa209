/*
 * Stand-in for the ticket server the app talks to (the real one can't be had). A small working
 * replacement written from the app's own protocol: registration, sessions, prices from its own
 * fare table, purchases, PIN changes, status listings and the daily clip. The card charge is a
 * billing service: its stand-in declines every charge unless a test's own call sets it paid.
 * Run on its own: mvn -B -q test-compile exec:java (see README).
 */
package transitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.TMTActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketServer {

	public static final int PORT = 8088;
	/** The app's shared key for the protocol. */
	static final String ROOT_KEY = TMTActivity.rootKey;

	/** One registered phone. */
	public static class Account {
		String msisdn, pk, pin, session = "", listing = "";
		boolean child;
		final Map<String, String> details = new HashMap<>();
		final List<String> webTickets = new ArrayList<>();
		final List<String> destroyCodes = new ArrayList<>();
		int issued;
	}

	private static final Map<String, Account> accounts = new HashMap<>();
	/** (region|zone|type|period) -> price in pounds. */
	private static final Map<String, String> fares = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static HttpServer server;
	private static boolean cardChargePaid = false;

	static {
		String[][] zones = { { "Northvale", "Northvale Town", "0" }, { "Northvale", "Northvale Network", "100" },
				{ "Southport", "Southport City", "50" } };
		String[] types = { "Adult", "Child", "Student" };
		int[] typePercent = { 100, 50, 70 };
		String[] periods = { "Day", "Weekly", "4 Weekly", "3 Day Flexi" };
		int[] pence = { 450, 1800, 6000, 1200 };
		for (String[] z : zones)
			for (int t = 0; t < types.length; t++)
				for (int p = 0; p < periods.length; p++)
					fares.put(z[0] + "|" + z[1] + "|" + types[t] + "|" + periods[p], String.format("%.2f",
							(pence[p] + Integer.parseInt(z[2])) * typePercent[t] / 10000.0));
		// Not sold by this operator.
		fares.remove("Southport|Southport City|Student|Weekly");
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", TicketServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Billing stand-in: only a test's own call makes the card charge succeed. */
	public static synchronized void setCardChargePaid(boolean paid) {
		cardChargePaid = paid;
	}

	/** A ticket bought elsewhere for this phone, handed over at its next session. */
	public static synchronized void queueWebTicket(String msisdn, String ticket) {
		accounts.get(msisdn).webTickets.add(ticket);
	}

	/** A ticket code the phone must remove at its next session. */
	public static synchronized void queueDestroy(String msisdn, String code) {
		accounts.get(msisdn).destroyCodes.add(code);
	}

	public static synchronized Account account(String msisdn) {
		return accounts.get(msisdn);
	}

	public static String pin(String msisdn) {
		return account(msisdn).pin;
	}

	public static String listing(String msisdn) {
		return account(msisdn).listing;
	}

	public static String detail(String msisdn, String field) {
		return account(msisdn).details.get(field);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath().substring(1);
		String reply;
		try {
			synchronized (TicketServer.class) {
				reply = answer(path, body);
			}
		} catch (Exception e) {
			reply = "Request refused";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String answer(String path, String body) throws Exception {
		if (path.equals("Web.processAppStoreReg.cls"))
			return register(formFields(body));
		Map<String, String> p = rawFields(body);
		Account a = accounts.get(dec(p.get("@"), ROOT_KEY));
		switch (path) {
		case "Core.getSession.cls":
			return a == null ? "Unknown handset" : session(a, p.get("version"));
		case "mIntegration.PriceQueryPlain.cls":
			return price(rawFields(new String(Hex.decode(p.get("@@")), StandardCharsets.UTF_8))) + "~";
		case "mIntegration.In.cls":
			return purchase(a, rawFields(openSessionBound(a, p.get("@@"))));
		case "mIntegration.ChangePin.cls": {
			String newPin = rawFields(openSessionBound(a, p.get("@@"))).get("l2");
			if (!newPin.matches("\\d{4}"))
				return sessionReply(a, "PIN refused");
			String reply = sessionReply(a, "OK");
			a.pin = newPin;
			return reply;
		}
		case "Core.StatusUpdate.cls":
			a.listing = new String(Hex.decode(p.get("@@")), StandardCharsets.ISO_8859_1);
			return sessionReply(a, "OK");
		case "mIntegration.SelfClip.cls":
			if (a == null || !dec(p.get("@@"), ROOT_KEY).startsWith("tc="))
				return "Unknown ticket";
			String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			return enc(now, ROOT_KEY) + "~";
		}
		return "Internal Error";
	}

	private static String register(Map<String, String> f) {
		String phone = f.getOrDefault("phone", "");
		int procedure = Integer.parseInt(f.getOrDefault("procedure", "-1"));
		Account a = accounts.get(phone);
		if (procedure == 0 && a == null && phone.matches("07\\d{9}")) {
			a = new Account();
			a.msisdn = phone;
			a.pk = Long.toHexString(random.nextLong());
			a.pin = String.format("%04d", random.nextInt(10000));
			a.child = "1".equals(f.get("child"));
			accounts.put(phone, a);
			// Stands in for the SMS or e-mail that would carry the PIN.
			System.out.println("TicketServer: PIN for " + phone + " is " + a.pin);
		} else if (a == null || (procedure != 1 && procedure != 2)) {
			return "Registration refused";
		}
		for (Map.Entry<String, String> e : f.entrySet())
			if (procedure != 1 || e.getKey().startsWith("card"))
				a.details.put(e.getKey(), e.getValue());
		return enc(a.pk, ROOT_KEY) + "~" + a.pin + "~~1";
	}

	private static String session(Account a, String version) throws Exception {
		a.session = Long.toHexString(random.nextLong());
		List<String> tickets = new ArrayList<>(a.webTickets.subList(0, Math.min(4, a.webTickets.size())));
		a.webTickets.removeAll(tickets);
		String reply = enc(a.session, myKey(a)) + ":" + String.join("/", a.destroyCodes) + ":"
				+ String.join("~", tickets) + ":" + version + ":0";
		a.destroyCodes.clear();
		return reply + "~".repeat(tickets.isEmpty() ? 4 : 5 - tickets.size()) + "Trapeze";
	}

	private static String price(Map<String, String> q) {
		String fare = fares.get(q.get("l5") + "|" + q.get("l9") + "|" + q.get("l8") + "|" + q.get("l7"));
		return fare == null ? "Sorry, there is no fare for that ticket" : "OK:" + fare;
	}

	private static String purchase(Account a, Map<String, String> q) throws Exception {
		String result = price(q);
		if (!result.startsWith("OK:"))
			return sessionReply(a, result);
		if (!cardChargePaid || dec(q.get("l2"), ROOT_KEY).isEmpty() || dec(q.get("l4"), myKey(a)).isEmpty())
			return sessionReply(a, "Payment declined - your card was not charged");
		String code = String.format("BX%06d", ++a.issued);
		return sessionReply(a, result) + "~~" + code + "~variable~~~~~~~0";
	}

	/** The parameters of a session-bound request: H(E(H(E(params, myKey)), S)). */
	private static String openSessionBound(Account a, String hex) throws Exception {
		return dec(dec(hex, a.session), myKey(a));
	}

	/** A session-bound reply: the result and the next session key, under myKey and S. */
	private static String sessionReply(Account a, String result) throws Exception {
		return enc(enc(result + "~" + enc(a.session, myKey(a)), myKey(a)), a.session);
	}

	private static String myKey(Account a) {
		return a.pin + a.pk + a.msisdn;
	}

	private static String enc(String text, String key) {
		try {
			return new String(Hex.encode(Encryption.AESEncodeMe(text, key)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String hex, String key) throws Exception {
		return Encryption.AESDecodeMe(Hex.decode(hex), key);
	}

	private static Map<String, String> rawFields(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return m;
	}

	private static Map<String, String> formFields(String body) {
		Map<String, String> m = rawFields(body);
		m.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		return m;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("TicketServer listening on http://localhost:" + PORT + "/");
		Thread.currentThread().join();
	}
}
