/*
 * Stand-in for the vendor's backend server, which also commands the sensors and so is not rebuilt.
 * It keeps users, SMS codes, devices, alerts, members, history and feedback in memory and answers
 * each request from that state on 127.0.0.1: TCP 9885 (0xAA + TripleDesCipher text, one reply line)
 * and UDP 9882 (heartbeats in, pushes out). SMS codes are kept and printed, not sent. A sensor's
 * event is played with deviceEvent. Started in-process by tests and the start example, or by main.
 */
package standin;

import com.smart.device.TripleDesCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Backend {
	public static final int TCP_PORT = 9885;
	public static final int UDP_PORT = 9882;
	private static Backend instance;

	/** phone -> {"password", "user_id", "did"} */
	public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** phone -> the last SMS code made for it */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** device id -> the device as the list reply gives it */
	public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	/** device id -> history rows */
	public final Map<String, List<JSONObject>> history = new HashMap<String, List<JSONObject>>();
	/** phone -> feedback rows */
	public final Map<String, List<JSONObject>> feedback = new HashMap<String, List<JSONObject>>();
	/** SSID -> the sensors that smart-config put on that network and that wait to be bound */
	public final Map<String, List<JSONObject>> waiting = new HashMap<String, List<JSONObject>>();
	/** phone -> the address its last heartbeat came from */
	public final Map<String, SocketAddress> udpAddresses = new HashMap<String, SocketAddress>();
	/** The version the server offers; not newer than the app's by default. */
	public String version = "1.0";
	public String download = "http://backend.example/app.apk";
	/** The version reply's list of changes, parted by "；". */
	public String message = "";
	/** The push client's server: dids, bindings, connections (TCP 9886 on push.example). */
	public final PushServer pushServer = new PushServer();

	private final Map<String, Integer> smsCounts = new HashMap<String, Integer>();
	private DatagramSocket udp;
	private int nextId = 1;
	private int pushSequence = 1;

	/** Starts the stand-in once per process and returns it. */
	public static synchronized Backend start() throws Exception {
		if (instance == null) {
			final Backend b = new Backend();
			// Bound where the code's host names lead (stubs/hosts: 127.0.0.1).
			final ServerSocket server = new ServerSocket(TCP_PORT, 50, InetAddress.getByName("backend.example"));
			b.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("push.example"), UDP_PORT));
			b.pushServer.start();
			b.daemon(new Runnable() {
				public void run() {
					while (true) {
						try {
							final Socket s = server.accept();
							b.daemon(new Runnable() {
								public void run() {
									b.serve(s);
								}
							});
						} catch (Exception e) {
							return;
						}
					}
				}
			});
			b.daemon(new Runnable() {
				public void run() {
					b.receiveHeartbeats();
				}
			});
			instance = b;
		}
		return instance;
	}

	/** Forgets all state, for a test that starts afresh. */
	public synchronized void reset() {
		users.clear();
		smsCodes.clear();
		smsCounts.clear();
		devices.clear();
		history.clear();
		feedback.clear();
		udpAddresses.clear();
		waiting.clear();
		version = "1.0";
		message = "";
		pushServer.reset();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in on 127.0.0.1 tcp " + TCP_PORT + " udp " + UDP_PORT);
		Thread.sleep(Long.MAX_VALUE);
	}

	private void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Reads 0xAA and the encrypted request until it decrypts to JSON, then writes one reply line. */
	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			if (in.read() != 0xAA) {
				s.close();
				return;
			}
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			JSONObject request = null;
			int n;
			while (request == null && (n = in.read(buf)) > 0) {
				got.write(buf, 0, n);
				request = decode(got.toString("UTF-8"));
			}
			if (request != null) {
				int command = request.optInt("command");
				JSONObject data = request.optJSONObject("data");
				String reply = handle(command, data == null ? new JSONObject() : data).toString();
				if (command == 1248) {
					reply = URLEncoder.encode(reply, "UTF-8");
				}
				OutputStream out = s.getOutputStream();
				out.write((TripleDesCipher.encrypt(reply).replace("\n", "") + "\n").getBytes("UTF-8"));
				out.flush();
			}
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static JSONObject decode(String text) {
		try {
			return new JSONObject(TripleDesCipher.decrypt(text));
		} catch (Exception e) {
			return null;
		}
	}

	private void receiveHeartbeats() {
		byte[] buf = new byte[4096];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if ((p.getData()[0] & 0xFF) != 0xAA) {
					continue;
				}
				JSONObject request = decode(new String(p.getData(), 1, p.getLength() - 1, "UTF-8"));
				if (request != null && request.optInt("command") == 1246) {
					String phone = request.getJSONObject("data").optString("phone_number");
					synchronized (this) {
						udpAddresses.put(phone, p.getSocketAddress());
					}
				}
			} catch (Exception e) {
				if (udp.isClosed()) {
					return;
				}
			}
		}
	}

	/**
	 * Sends a push to the phone's last heartbeat address (nine characters of sequence, then JSON)
	 * and, through the push client's server, to the did the phone logged in with.
	 */
	public synchronized boolean push(String phone, int command, JSONObject data) {
		boolean sent = pushServer.push(users.get(phone), command, data);
		SocketAddress to = udpAddresses.get(phone);
		if (to == null) {
			return sent;
		}
		try {
			String text = String.format("%09d", pushSequence++) + reply(command, data);
			byte[] bytes = TripleDesCipher.encrypt(text).getBytes("UTF-8");
			lastPush = new DatagramPacket(bytes, bytes.length, to);
			udp.send(lastPush);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The last push sent; resend plays it again, as a network may deliver a datagram twice. */
	public DatagramPacket lastPush;

	public synchronized void resend(DatagramPacket push) throws java.io.IOException {
		udp.send(push);
	}

	/** A sensor's event: records history and pushes the state to everyone the device is shared with. */
	public synchronized void deviceEvent(String deviceId, int state, int battery) throws JSONException {
		JSONObject d = devices.get(deviceId);
		d.put("device_state", state).put("battery", battery).put("online", 1);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		rowsOf(history, deviceId).add(new JSONObject().put("history_id", nextId++).put("date_time", now)
				.put("status", state).put("phone_number", "").put("frame_counts", 0));
		JSONObject event = new JSONObject().put("device_id", deviceId).put("device_state", state)
				.put("date_time", now).put("online", 1).put("battery", battery);
		for (String phone : sharedWith(d)) {
			push(phone, 1244, event);
			if (battery < 20) {
				push(phone, 1276, new JSONObject().put("device_id", deviceId).put("battery", battery));
			}
		}
	}

	/** The sensor reports that it has been left open past its time: 1279 to everyone it is shared with. */
	public synchronized void leftOpen(String deviceId) throws JSONException {
		JSONObject d = devices.get(deviceId);
		for (String phone : sharedWith(d)) {
			push(phone, 1279, new JSONObject().put("device_id", deviceId).put("device_state", d.optInt("device_state")));
		}
	}

	/** Adds a device bound to the master's phone, as the bind request [1225] does. */
	public synchronized JSONObject addDevice(String master, String name, String ssid) throws JSONException {
		String id = String.format("%012d", nextId++);
		JSONObject d = new JSONObject().put("device_id", id).put("nick_name", name).put("battery", 100)
				.put("master_user", master).put("charge_service_time", 10).put("longitude", 0.0)
				.put("latitude", 0.0).put("device_state", 0).put("type", 0).put("ssid", ssid)
				.put("online", 1).put("alert_list", new JSONArray()).put("member_list", new JSONArray());
		devices.put(id, d);
		return d;
	}

	/** A sensor joins the Wi-Fi network: a new one, or a device already bound to an account. */
	public synchronized JSONObject sensorJoins(String ssid, JSONObject device) throws JSONException {
		if (device == null) {
			device = addDevice("", "门磁", ssid);
			devices.remove(device.optString("device_id"));
		}
		rowsOf(waiting, ssid).add(device);
		return device;
	}

	/** Registers a user directly, as [1218] does with a right SMS code. */
	public synchronized String addUser(String phone, String password) throws JSONException {
		String userId = String.valueOf(nextId++);
		users.put(phone, new JSONObject().put("password", password).put("user_id", userId).put("did", ""));
		return userId;
	}

	static List<JSONObject> rowsOf(Map<String, List<JSONObject>> map, String key) {
		List<JSONObject> rows = map.get(key);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			map.put(key, rows);
		}
		return rows;
	}

	static boolean remove(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				array.remove(i);
				return true;
			}
		}
		return false;
	}

	static boolean contains(JSONArray array, long value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optLong(i) == value) {
				return true;
			}
		}
		return false;
	}

	static boolean removeAlert(JSONArray alerts, String begin, String end) {
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject a = alerts.optJSONObject(i);
			if (begin.equals(a.optString("alert_begin")) && end.equals(a.optString("alert_end"))) {
				alerts.remove(i);
				return true;
			}
		}
		return false;
	}

	static List<String> sharedWith(JSONObject d) {
		List<String> phones = new ArrayList<String>();
		phones.add(d.optString("master_user"));
		JSONArray members = d.optJSONArray("member_list");
		for (int i = 0; i < members.length(); i++) {
			phones.add(members.optString(i));
		}
		return phones;
	}

	static JSONObject reply(int command, JSONObject data) throws JSONException {
		return new JSONObject().put("command", command).put("data", data);
	}

	/** Answers one request from the state: {"command": reply code, "data": {...}}. */
	public synchronized JSONObject handle(int command, JSONObject in) throws JSONException {
		String phone = in.optString("phone_number");
		JSONObject user = users.get(phone);
		JSONObject out = new JSONObject();
		switch (command) {
		case 1261: // is the number free? 0 free, 1 registered
			return reply(1262, out.put("status", user == null ? 0 : 1));
		case 1247: { // SMS code; status 2 past five a day
			Integer count = smsCounts.get(phone);
			count = count == null ? 1 : count + 1;
			smsCounts.put(phone, count);
			if (count > 5) {
				return reply(1268, out.put("status", 2));
			}
			String code = String.format("%06d", (int) (Math.random() * 1000000));
			smsCodes.put(phone, code);
			System.out.println("backend stand-in: SMS code for " + phone + " is " + code);
			return reply(1268, out.put("status", 1));
		}
		case 1218: // register: 1 done, 2 wrong SMS code, 3 already registered
			if (user != null) {
				return reply(1219, out.put("status", 3));
			}
			if (!in.optString("identify_code").equals(smsCodes.get(phone))) {
				return reply(1219, out.put("status", 2));
			}
			smsCodes.remove(phone);
			// its user_mac is the Wi-Fi MAC, not the push did that a login sends: the did is left to the login
			String userId = addUser(phone, in.optString("password"));
			return reply(1219, out.put("status", 1).put("user_id", userId));
		case 1220: // login: 1 done, 2 wrong password, 3 unknown user
			if (user == null) {
				return reply(1221, out.put("status", 3));
			}
			if (!user.optString("password").equals(in.optString("password"))) {
				return reply(1221, out.put("status", 2));
			}
			String did = in.optString("user_mac");
			// a login elsewhere: the did replaced is still held by another client (not taken back by a ReLogin)
			if (!user.optString("did").equals(did) && pushServer.dids.containsKey(user.optString("did"))) {
				push(phone, 1250, new JSONObject().put("phone_number", phone));
			}
			user.put("did", did);
			return reply(1221, out.put("status", 1).put("user_id", user.optString("user_id")));
		case 1222: // change password: 1 done, 2 wrong old password
			if (user == null || !user.optString("password").equals(in.optString("password"))) {
				return reply(1224, out.put("status", 2));
			}
			user.put("password", in.optString("new_password"));
			return reply(1224, out.put("status", 1));
		case 1223: // reset password with an SMS code: 1 done, 2 wrong code
			if (user == null || !in.optString("identify_code").equals(smsCodes.get(phone))) {
				return reply(1224, out.put("status", 2));
			}
			smsCodes.remove(phone);
			user.put("password", in.optString("password"));
			return reply(1224, out.put("status", 1));
		case 1266: // logout
			return reply(1267, out.put("status", user == null ? 3 : 1));
		case 1242: // version check
			return reply(1243, out.put("status", 1).put("version", version).put("download", download)
					.put("message", message));
		case 1248: { // the phone's devices
			JSONArray list = new JSONArray();
			for (JSONObject d : devices.values()) {
				if (sharedWith(d).contains(phone)) {
					list.put(d);
				}
			}
			return reply(1249, out.put("status", 1).put("device_info", list));
		}
		case 1236: { // device state
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null) {
				return reply(1237, out.put("status", 2));
			}
			return reply(1237, out.put("status", 1).put("device_state", d.optInt("device_state"))
					.put("battery", d.optInt("battery")).put("phone_alert_times", d.optInt("charge_service_time"))
					.put("online", d.optInt("online")));
		}
		case 1225: { // bind a sensor waiting on this SSID: 0 none yet, 1 bound, 2 those bound to other accounts
			String ssid = in.optString("ssid");
			List<JSONObject> found = rowsOf(waiting, ssid);
			JSONObject reMap = new JSONObject();
			for (JSONObject w : found) {
				String master = w.optString("master_user");
				if (!master.equals("") && !master.equals(phone)) {
					reMap.put(w.optString("device_id"), Long.parseLong(master));
				}
			}
			if (reMap.length() > 0) {
				return reply(1226, out.put("status", 2).put("reMap", reMap));
			}
			if (found.isEmpty()) {
				return reply(1226, out.put("status", 0));
			}
			JSONObject d = found.remove(0);
			d.put("master_user", phone).put("ssid", ssid).put("longitude", in.optDouble("longitude"))
					.put("latitude", in.optDouble("latitude"));
			devices.put(d.optString("device_id"), d);
			return reply(1226, out.put("status", 1).put("device_id", d.optString("device_id")));
		}
		case 1277: { // reconfigure the master's device to a new network: 0 not on it yet, 1 done, 3 not recognized
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null || !phone.equals(d.optString("master_user"))) {
				return reply(1278, out.put("status", 3));
			}
			if (!rowsOf(waiting, in.optString("ssid")).remove(d)) {
				return reply(1278, out.put("status", 0));
			}
			d.put("ssid", in.optString("ssid"));
			return reply(1278, out.put("status", 1));
		}
		case 1233: // add an alert
		case 1234: { // edit the alert found by its old range
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null) {
				return reply(1235, out.put("status", 2));
			}
			JSONArray alerts = d.getJSONArray("alert_list");
			if (command == 1234) {
				removeAlert(alerts, in.optString("alert_begin"), in.optString("alert_end"));
			}
			String begin = in.optString(command == 1234 ? "alert_begin_new" : "alert_begin");
			String end = in.optString(command == 1234 ? "alert_end_new" : "alert_end");
			alerts.put(new JSONObject().put("alert_begin", begin).put("alert_end", end)
					.put("alert_type", in.optInt("alert_type"))
					.put("not_disturb_at_home", in.optInt("not_disturb_at_home")).put("weeks", in.optString("weeks")));
			return reply(1235, out.put("status", 1));
		}
		case 1280: { // delete an alert
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null || !removeAlert(d.getJSONArray("alert_list"), in.optString("alert_begin"), in.optString("alert_end"))) {
				return reply(1281, out.put("status", 2));
			}
			return reply(1281, out.put("status", 1));
		}
		case 1229: // rename
		case 1231: { // type
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null) {
				return reply(command + 1, out.put("status", 2));
			}
			if (command == 1229) {
				d.put("nick_name", in.optString("nick_name"));
			} else {
				d.put("type", in.optInt("type"));
			}
			return reply(command + 1, out.put("status", 1));
		}
		case 1257: { // the master unbinds: the members are told
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null || !phone.equals(d.optString("master_user"))) {
				return reply(1258, out.put("status", 2));
			}
			devices.remove(in.optString("device_id"));
			for (String member : sharedWith(d).subList(1, sharedWith(d).size())) {
				push(member, 1263, new JSONObject().put("device_id", d.optString("device_id")));
			}
			return reply(1258, out.put("status", 1));
		}
		case 1264: // a member deletes a shared device
		case 1259: { // the master removes a member
			String member = in.optString(command == 1264 ? "member_number" : "client_number");
			JSONObject d = devices.get(in.optString("device_id"));
			if (d == null || !remove(d.getJSONArray("member_list"), member)) {
				return reply(command + 1, out.put("status", 2));
			}
			JSONObject removed = new JSONObject().put("member_number", member).put("device_id", d.optString("device_id"));
			for (String other : sharedWith(d)) {
				push(other, 1274, removed);
			}
			if (command == 1259) {
				push(member, 1275, new JSONObject().put("device_id", d.optString("device_id")));
			}
			return reply(command + 1, out.put("status", 1));
		}
		case 1240: { // share: 1 asked, 3 unknown user, 4 already shared
			JSONObject d = devices.get(in.optString("device_id"));
			String member = in.optString("member_number");
			if (d == null) {
				return reply(1241, out.put("status", 2));
			}
			if (!users.containsKey(member)) {
				return reply(1241, out.put("status", 3));
			}
			if (sharedWith(d).contains(member)) {
				return reply(1241, out.put("status", 4));
			}
			push(member, 1269, new JSONObject().put("master_number", in.optString("master_number"))
					.put("device_id", d.optString("device_id")));
			return reply(1241, out.put("status", 1));
		}
		case 1270: { // the member's answer to a share: the master is told (1 shared, 5 refused)
			JSONObject d = devices.get(in.optString("device_id"));
			String member = in.optString("member_number");
			if (d == null) {
				return reply(1271, out.put("status", 2));
			}
			boolean accepted = in.optInt("status") == 1;
			if (accepted && !sharedWith(d).contains(member)) {
				d.getJSONArray("member_list").put(member);
			}
			push(in.optString("master_number"), 1241, new JSONObject().put("status", accepted ? 1 : 5)
					.put("device_id", d.optString("device_id")).put("member_number", member));
			return reply(1271, out.put("status", 1));
		}
		case 1238: { // history before start_time (the zero time: from the newest), newest first, twenty at a time
			List<JSONObject> rows = new ArrayList<JSONObject>(rowsOf(history, in.optString("device_id")));
			String start = in.optString("start_time");
			JSONArray list = new JSONArray();
			for (int i = rows.size() - 1; i >= 0 && list.length() < 20; i--) {
				if (start.startsWith("0000") || rows.get(i).optString("date_time").compareTo(start) < 0) {
					list.put(rows.get(i));
				}
			}
			return reply(1239, out.put("status", 1).put("history", list));
		}
		case 1272: // delete history rows: an array of ids
		case 1286: { // delete a day's history
			Iterator<JSONObject> rows = rowsOf(history, in.optString("device_id")).iterator();
			while (rows.hasNext()) {
				JSONObject row = rows.next();
				if (command == 1272 ? contains(in.optJSONArray("history_id"), row.optLong("history_id"))
						: row.optString("date_time").startsWith(in.optString("date_time"))) {
					rows.remove();
				}
			}
			return reply(command + 1, out.put("status", 1));
		}
		case 1252: { // home state: the devices left open come back with device_status 1
			JSONArray list = new JSONArray();
			JSONArray states = in.optJSONArray("status_list");
			for (int i = 0; states != null && i < states.length(); i++) {
				JSONObject d = devices.get(states.getJSONObject(i).optString("device_id"));
				if (d != null) {
					d.put("user_status", states.getJSONObject(i).optInt("user_status"));
					list.put(new JSONObject().put("device_id", d.optString("device_id"))
							.put("device_status", d.optInt("device_state")));
				}
			}
			return reply(1253, out.put("status", 1).put("status_list", list));
		}
		case 1282: // send feedback
			rowsOf(feedback, phone).add(new JSONObject().put("conversation", in.optString("conversation")).put("user_mark", 1)
					.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			return reply(1283, out.put("status", 1));
		case 1284: // the feedback list
			return reply(1285, out.put("status", 1).put("feedback_list", new JSONArray(rowsOf(feedback, phone))));
		default:
			return reply(command + 1, out.put("status", 0));
		}
	}
}
