/* Stand-in (not the device's own code), part of stubs.StandInDevice: the stand-in device's users: user list, chat relay, KVM/KM occupation, chat on/off. */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ByteWriter;

/**
 * The stand-in device's users part: several clients share the device. Each gets a user id; the
 * device keeps who holds KVM or KM and whose chat is off, and relays chat (SoundHandler relays the
 * talk request and answer, commands 11 and 12). All of it is kind 0 frames on channel 00 04
 * (ByteWriter.CH_USER):
 * [00 04][command BE16][payload length BE16][payload].
 * <p>
 * Client to device (KvmManager): 8 chat [to][01][00 00 00 00][last][text], to 0 = all users, long
 * texts in several pieces, last 1 on the final one; 9 access [c], c &amp; 0x7F 0 release, 1 occupy
 * KVM, 2 occupy KM (0x80: the user's chat is off); 10 user info [id][01][status], status 0x80 chat
 * off.
 * <p>
 * Device to client (ByteWriter.USER_*): USER_STATE [id][0][id] tells a new client its own id;
 * USER_MESSAGE [sender][to][1][32-byte records] the user list (HostEntry: [id][status][IPv4][name])
 * to every client when one comes or goes; USER_MESSAGE [sender][to][0][text] a chat text, whole,
 * to the one user or to all (the sender drops its own); USER_STATE [id][1][status] a user's new
 * access or chat state, to all; USER_ACCESS [c][0 granted | 1 refused] to the asker.
 * <p>
 * KVM or KM is granted when no other user holds either; a release is always granted. While one
 * user holds either, InputDevice drops the other users' keys and mouse.
 */
public final class UserBoard implements MessageHandler {
	public static final UserBoard INSTANCE = new UserBoard();

	private static final class User {
		final DeviceSession session;
		final int id;
		/** 0 none, 1 KVM, 2 KM. */
		int access;
		boolean chatOff;
		/** The pieces of a long chat text so far. */
		final ByteArrayOutputStream text = new ByteArrayOutputStream();

		User(DeviceSession session, int id) {
			this.session = session;
			this.id = id;
		}

		int status() {
			return this.access | (this.chatOff ? 0x80 : 0);
		}

		public String toString() {
			return "user " + this.id + " (" + this.session.user + ")";
		}
	}

	private static final String[] ACCESS = { "nothing", "KVM", "KM" };

	/** "user 1 (administrator) holds KVM" when a user other than this session's holds KVM or KM, else null. */
	synchronized String heldByOther(DeviceSession s) {
		for (User u : this.devices.getOrDefault(s.socket.getLocalPort(), new ArrayList<>())) {
			if (u.session != s && u.access != 0) {
				return u + " holds " + ACCESS[u.access];
			}
		}
		return null;
	}

	/** The users of each device (by its listening port), in the order they came. */
	private final Map<Integer, List<User>> devices = new HashMap<>();

	public synchronized void started(DeviceSession s) {
		List<User> users = this.devices.computeIfAbsent(s.socket.getLocalPort(), port -> new ArrayList<>());
		int id = 1;
		while (find(users, id) != null) {
			id++;
		}
		User user = new User(s, id);
		users.add(user);
		send(user, ByteWriter.USER_STATE, new byte[] { (byte) id, 0, (byte) id });
		s.say(user + " joins; " + users.size() + " users");
		sendUserList(users);
	}

	public synchronized void ended(DeviceSession s) {
		List<User> users = this.devices.get(s.socket.getLocalPort());
		User user = users == null ? null : find(users, s);
		if (user == null) {
			return;
		}
		users.remove(user);
		s.say(user + " leaves; " + users.size() + " users");
		if (user.access != 0) {
			user.access = 0;
			sendState(users, user);
		}
		sendUserList(users);
	}

	public synchronized boolean handle(DeviceSession s, DeviceSession.Message m) throws IOException {
		byte[] d = m.data;
		if (m.kind != ByteWriter.KIND_CHANNEL || d.length < 6 || d[0] != 0 || d[1] != ByteWriter.CH_USER) {
			return false;
		}
		List<User> users = this.devices.get(s.socket.getLocalPort());
		User user = users == null ? null : find(users, s);
		if (user == null) {
			return false;
		}
		int command = (d[2] & 0xFF) << 8 | d[3] & 0xFF;
		int n = Math.min((d[4] & 0xFF) << 8 | d[5] & 0xFF, d.length - 6);
		byte[] p = new byte[n];
		System.arraycopy(d, 6, p, 0, n);
		switch (command) {
		case 8:
			if (n >= 7) {
				chat(users, user, p[0] & 0xFF, p, p[6] != 0);
			}
			return true;
		case 9:
			if (n >= 1) {
				access(users, user, p[0] & 0xFF);
			}
			return true;
		case 10:
			if (n >= 3) {
				user.chatOff = (p[2] & 0x80) != 0;
				s.say(user + " turns chat " + (user.chatOff ? "off" : "on"));
				sendState(users, user);
			}
			return true;
		default:
			// 11 and 12, the talk request and answer, are SoundHandler's
			return false;
		}
	}

	/** A piece of chat text; the whole text goes out with the last piece. */
	private void chat(List<User> users, User from, int to, byte[] p, boolean last) {
		from.text.write(p, 7, p.length - 7);
		if (!last) {
			return;
		}
		byte[] text = from.text.toByteArray();
		from.text.reset();
		User target = to == 0 ? null : find(users, to);
		String words = new String(text);
		from.session.say(from + " to " + (to == 0 ? "all users" : target == null ? "user " + to + ", who is not here" : target.toString())
				+ ": \"" + (words.length() > 100 ? words.substring(0, 100) + "..." : words) + "\""
				+ (p.length - 7 < text.length ? " (" + text.length + " bytes in pieces)" : ""));
		// a frame holds at most 4095 bytes: a longer text goes as several messages
		int room = 4095 - 6 - 3;
		for (int off = 0; off == 0 || off < text.length; off += room) {
			int len = Math.min(room, text.length - off);
			byte[] message = new byte[3 + len];
			message[0] = (byte) from.id;
			message[1] = (byte) to;
			message[2] = 0;
			System.arraycopy(text, off, message, 3, len);
			if (to == 0) {
				for (User u : users) {
					send(u, ByteWriter.USER_MESSAGE, message);
				}
			} else if (target != null) {
				send(target, ByteWriter.USER_MESSAGE, message);
			}
		}
	}

	private void access(List<User> users, User user, int c) {
		int wanted = c & 0x7F;
		User holder = null;
		for (User u : users) {
			if (u != user && u.access != 0) {
				holder = u;
			}
		}
		boolean granted = wanted == 0 || (wanted <= 2 && holder == null);
		String asked = wanted == 0 ? "releases " + ACCESS[user.access] : "occupies " + (wanted <= 2 ? ACCESS[wanted] : "(" + wanted + ")");
		user.session.say(user + " " + asked + ": " + (granted ? "granted" : "refused" + (holder != null ? ", " + holder + " holds " + ACCESS[holder.access] : "")));
		if (granted && user.access != wanted) {
			user.access = wanted;
			sendState(users, user);
		}
		send(user, ByteWriter.USER_ACCESS, new byte[] { (byte) c, (byte) (granted ? 0 : 1) });
	}

	private void sendState(List<User> users, User user) {
		byte[] state = { (byte) user.id, 1, (byte) user.status() };
		for (User u : users) {
			send(u, ByteWriter.USER_STATE, state);
		}
	}

	private void sendUserList(List<User> users) {
		byte[] list = new byte[3 + 32 * users.size()];
		list[2] = 1;
		int p = 3;
		for (User u : users) {
			list[p] = (byte) u.id;
			list[p + 1] = (byte) u.status();
			System.arraycopy(u.session.socket.getInetAddress().getAddress(), 0, list, p + 2, 4);
			byte[] name = u.session.user.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(name, 0, list, p + 6, Math.min(name.length, 26));
			p += 32;
		}
		for (User u : users) {
			send(u, ByteWriter.USER_MESSAGE, list);
		}
	}

	/** [00 04][command BE16][length BE16][payload], a plain kind 0 frame. */
	private static void send(User to, int command, byte[] payload) {
		byte[] frame = new byte[6 + payload.length];
		frame[1] = ByteWriter.CH_USER;
		frame[3] = (byte) command;
		frame[4] = (byte) (payload.length >> 8);
		frame[5] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 6, payload.length);
		try {
			to.session.sendFrame(ByteWriter.KIND_CHANNEL, frame, frame.length);
		} catch (IOException e) {
			to.session.say("sending to " + to + " failed: " + e.getMessage());
		}
	}

	private static User find(List<User> users, int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	private static User find(List<User> users, DeviceSession s) {
		for (User u : users) {
			if (u.session == s) {
				return u;
			}
		}
		return null;
	}
}
