/*
 * The push side of the backend stand-in: the server of the vendor push client (stubs/com/iflytek/
 * pushclient) on push.example, TCP 9886, in UTF-8 text lines. Short requests get one reply line each:
 * "DID <appId>" -> "DID <did> <sid>" (a new did each time), "BIND <did> <appId> <pkgName>" and
 * "UNBIND ..." -> "OK", "LOG <json>" -> "OK"; a did it did not hand out -> "ERR 1 unknown did".
 * "CONNECT <did>" -> "OK" keeps the connection ("PING" -> "PONG") and the server writes to it
 * "MSG <json>" (msgId, appId, type MESSAGE or NOTIFICATION, content, title, ...) and
 * "CMD <id> ReLogin <source>". What is sent to a did while it is not connected waits for it.
 * The backend's pushes go to the did the user logged in with as MESSAGE: the encrypted JSON.
 */
package standin;

import com.smart.device.TripleDesCipher;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	public static final int PORT = 9886;

	/** did -> the appId it was handed out for */
	public final Map<String, String> dids = new HashMap<String, String>();
	/** did -> the apps bound with it, as "appId pkgName" */
	public final Map<String, List<String>> bindings = new HashMap<String, List<String>>();
	/** the client's uploaded log records */
	public final List<String> logs = new ArrayList<String>();

	/** msgId -> did and the line sent, for resend */
	private final Map<String, String[]> sent = new HashMap<String, String[]>();
	/** did -> lines waiting for its connection */
	private final Map<String, List<String>> waiting = new HashMap<String, List<String>>();
	private final Map<String, Socket> connections = new HashMap<String, Socket>();
	private final Map<String, Writer> writers = new HashMap<String, Writer>();
	private int nextId = 1;

	void start() throws Exception {
		final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("push.example"));
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					} catch (Exception e) {
						return;
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Forgets all state and closes the connections. */
	synchronized void reset() {
		for (Socket s : connections.values()) {
			close(s);
		}
		connections.clear();
		writers.clear();
		dids.clear();
		bindings.clear();
		logs.clear();
		sent.clear();
		waiting.clear();
	}

	private static List<String> linesOf(Map<String, List<String>> map, String key) {
		if (!map.containsKey(key)) {
			map.put(key, new ArrayList<String>());
		}
		return map.get(key);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (Exception e) {
			// already closed
		}
	}

	private void serve(Socket s) {
		String did = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (this) {
					if (line.startsWith("CONNECT ") && dids.containsKey(line.substring(8))) {
						did = line.substring(8);
						connect(did, s, out);
						continue;
					}
					out.write(handle(line) + "\n");
					out.flush();
				}
			}
		} catch (Exception e) {
			// the client went away
		}
		synchronized (this) {
			if (did != null && connections.get(did) == s) {
				connections.remove(did);
				writers.remove(did);
			}
		}
		close(s);
	}

	/** Keeps the did's connection (a newer one replaces the older) and sends what waited for it. */
	private void connect(String did, Socket s, Writer out) throws Exception {
		Socket old = connections.put(did, s);
		if (old != null) {
			close(old);
		}
		writers.put(did, out);
		out.write("OK\n");
		out.flush();
		List<String> lines = waiting.remove(did);
		for (int i = 0; lines != null && i < lines.size(); i++) {
			deliver(did, lines.get(i));
		}
	}

	private String handle(String line) {
		String[] w = line.split(" ");
		if (w[0].equals("DID") && w.length == 2) {
			String did = String.format("d%06d", nextId++);
			dids.put(did, w[1]);
			return "DID " + did + " s" + did.substring(1);
		}
		if (w[0].equals("LOG")) {
			logs.add(line.substring(4));
			return "OK";
		}
		if (w[0].equals("PING")) {
			return "PONG";
		}
		if ((w[0].equals("BIND") || w[0].equals("UNBIND")) && w.length == 4 && dids.containsKey(w[1])) {
			List<String> apps = linesOf(bindings, w[1]);
			apps.remove(w[2] + " " + w[3]);
			if (w[0].equals("BIND")) {
				apps.add(w[2] + " " + w[3]);
			}
			return "OK";
		}
		return w.length > 1 && !dids.containsKey(w[1]) ? "ERR 1 unknown did" : "ERR 2 bad request";
	}

	/** Writes the line to the did's connection, or keeps it until the did connects. */
	private void deliver(String did, String line) {
		Writer out = writers.get(did);
		try {
			if (out != null) {
				out.write(line + "\n");
				out.flush();
				return;
			}
		} catch (Exception e) {
			close(connections.remove(did));
			writers.remove(did);
		}
		linesOf(waiting, did).add(line);
	}

	private String send(String did, String type, String... keysAndValues) {
		if (!dids.containsKey(did)) {
			return null;
		}
		String msgId = "m" + nextId++;
		try {
			JSONObject msg = new JSONObject().put("msgId", msgId).put("appId", dids.get(did)).put("type", type)
					.put("source", "standin");
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				msg.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			sent.put(msgId, new String[] { did, "MSG " + msg });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		deliver(did, sent.get(msgId)[1]);
		return msgId;
	}

	/** A backend push for the user: a MESSAGE to the did the user logged in with. */
	synchronized boolean push(JSONObject user, int command, JSONObject data) {
		try {
			String did = user == null ? "" : user.optString("did");
			return send(did, "MESSAGE", "content", TripleDesCipher.encrypt(Backend.reply(command, data).toString())) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A notification for the phone with this did, opening the app when clicked; gives its msgId. */
	public synchronized String notification(String did, String title, String content) {
		return send(did, "NOTIFICATION", "title", title, "description", content, "content", content,
				"actionType", "StartApp");
	}

	/** Sends a message again, as a server does that saw no sign of it arriving. */
	public synchronized void resend(String msgId) {
		deliver(sent.get(msgId)[0], sent.get(msgId)[1]);
	}

	/** Forgets the did and its bindings and tells its phone to log in again (get a new did and bind). */
	public synchronized void relogin(String did) {
		deliver(did, "CMD c" + nextId++ + " ReLogin standin");
		dids.remove(did);
		bindings.remove(did);
	}
}
