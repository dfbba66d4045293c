/* Stand-in (not the device's own code), part of stubs.StandInDevice: one client's session on the stand-in device: its side of the login, the framing and the ciphers. */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;

import javax.crypto.Cipher;

import unnamed.LoginCipher;
import unnamed.PacketCodec;
import unnamed.CounterCipher;
import unnamed.LoginSession;
import unnamed.ProductConfig;

/**
 * One client of the stand-in device, on its own thread.
 * <p>
 * Login (each message: LE16 length, then a LoginCipher frame with keyBits 3968):
 * client hello (32 + n bytes); device hello (256 bytes of anything, then the RSA key as
 * LoginSession.setServerKey reads it); sealed credentials (128 bytes, LoginSession.seal); session
 * keys (8 key, 8 nonce key, 4 counter, 16 encoder key), or the connection is closed on a wrong pair.
 * A connection that starts FF FF FF FF instead resumes a session logged in through the HTTPS tunnel.
 * <p>
 * Then client messages: [len lo][kind &lt;&lt; 4 | 8 if encrypted | len &gt;&gt; 8 &amp; 7][len bytes]; an
 * encrypted body is PacketCodec.encode(CounterCipher.encrypt(plain)), one counter over all of them.
 * The first message is the 18-byte handshake (kind 0xD, opcode 32). Device messages go out as
 * [len lo][kind &lt;&lt; 4 | len &gt;&gt; 8 &amp; 0x0F][len bytes] (sendFrame).
 */
public final class DeviceSession implements Runnable {
	public static final int KEY_BITS = 3968;
	private static final SecureRandom random = new SecureRandom();

	/** A client message; data is decrypted (padded to 8 bytes) when it came encrypted. */
	public static final class Message {
		public final int kind;
		public final boolean encrypted;
		public final byte[] data;

		Message(int kind, boolean encrypted, byte[] data) {
			this.kind = kind;
			this.encrypted = encrypted;
			this.data = data;
		}

		public String toString() {
			return String.format("kind 0x%X, %s, %d bytes: %s", this.kind, this.encrypted ? "encrypted" : "plain", this.data.length, hex(this.data));
		}
	}

	private final StandInDevice device;
	public final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final LoginCipher loginCipher = new LoginCipher();
	/** Mirrors of the client's session cipher and codec. */
	private CounterCipher cipher;
	private PacketCodec codec;
	public String user;

	DeviceSession(StandInDevice device, Socket socket, InputStream in, OutputStream out) {
		this.device = device;
		this.socket = socket;
		this.loginCipher.keyBits = KEY_BITS;
		this.in = new DataInputStream(in);
		this.out = out;
	}

	public void run() {
		say("client connected");
		try {
			if (login()) {
				Message handshake = readMessage();
				if (handshake != null) {
					say(describeHandshake(handshake));
					startKeepAlive();
					for (MessageHandler h : StandInDevice.HANDLERS) {
						h.started(this);
					}
					for (Message m; (m = readMessage()) != null;) {
						if (!handled(m)) {
							say("client sent " + m);
						}
					}
				}
			}
		} catch (IOException e) {
			say("connection error: " + e.getMessage());
		} finally {
			close();
			for (MessageHandler h : StandInDevice.HANDLERS) {
				h.ended(this);
			}
		}
		say("client gone");
	}

	private boolean handled(Message m) throws IOException {
		for (MessageHandler h : StandInDevice.HANDLERS) {
			if (h.handle(this, m)) {
				return true;
			}
		}
		return false;
	}

	boolean login() throws IOException {
		int n = readLength();
		if (n == 0xFFFF && readLength() == 0xFFFF) {
			return resume(readLoginFrame(readLength()));
		}
		byte[] hello = readLoginFrame(n);
		if (hello == null) {
			say("refused: the client hello is not a login frame");
			return false;
		}
		say("client hello, " + hello.length + " bytes");
		byte[] reply = new byte[256 + LoginSession.KEY_BYTES];
		random.nextBytes(reply);
		RSAPublicKey key = (RSAPublicKey) this.device.key.getPublic();
		put(key.getModulus(), reply, 256, 128);
		put(key.getPublicExponent(), reply, 256 + 128, 4);
		sendLoginFrame(reply);
		byte[] sealed = readLoginFrame(readLength());
		if (sealed == null || sealed.length != 128) {
			say("refused: the credentials are not a sealed 128-byte block");
			return false;
		}
		byte[] fields = open(sealed);
		String[] pair = readCredentials(fields);
		if (pair == null || !pair[0].equals(this.device.user) || !pair[1].equals(this.device.password)) {
			say("refused: wrong user name or password" + (pair == null ? "" : " (user \"" + pair[0] + "\")"));
			return false;
		}
		this.user = pair[0];
		byte[] keys = new byte[36];
		random.nextBytes(keys);
		this.cipher = new CounterCipher(Arrays.copyOfRange(keys, 0, 8), Arrays.copyOfRange(keys, 8, 16), Arrays.copyOfRange(keys, 16, 20));
		this.codec = new PacketCodec();
		this.codec.configure(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(keys, 20, 36), Cipher.DECRYPT_MODE, null);
		sendLoginFrame(keys);
		say("user \"" + this.user + "\" logged in; session keys sent");
		return true;
	}

	/**
	 * A direct connection that goes on with a session logged in through the tunnel
	 * (ClientApplet.sendResumeRequest): the frame holds the client hello's 32 + n bytes, an int, the
	 * client id (12 bytes) and fields 3, 6 and 8 coded with that session's keys.
	 */
	private boolean resume(byte[] frame) throws IOException {
		int p = 32 + ProductConfig.clientSignature.length + 4 + 12;
		if (frame == null || frame.length <= p) {
			say("refused: the resume request is not a login frame");
			return false;
		}
		byte[] coded = Arrays.copyOfRange(frame, p, frame.length);
		synchronized (this.device.tunnelLogins) {
			for (DeviceSession s : this.device.tunnelLogins) {
				byte[] decoded = new byte[coded.length];
				int n = s.codec.decode(coded, coded.length, decoded);
				if (n > 0) {
					byte[] fields = new byte[n];
					s.cipher.decrypt(fields, decoded, 0, n);
					if (fields[0] == 0 && fields[1] == -1) {
						readCredentials(fields);
						this.device.tunnelLogins.remove(s);
						this.cipher = s.cipher;
						this.codec = s.codec;
						this.user = s.user;
						say("client id " + hex(Arrays.copyOfRange(frame, p - 12, p)).replace(" ", "") + ": user \"" + this.user + "\" goes on from the tunnel login");
						return true;
					}
				}
			}
		}
		say("refused: no tunnel login has these session keys");
		return false;
	}

	/** The RSA operation that undoes LoginSession.seal: 128 bytes, starting 00 FF. */
	private byte[] open(byte[] sealed) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, this.device.key.getPrivate());
			byte[] m = new BigInteger(1, rsa.doFinal(sealed)).toByteArray();
			byte[] block = new byte[128];
			int n = Math.min(m.length, 128);
			System.arraycopy(m, m.length - n, block, 128 - n, n);
			return block;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the login fields (ClientApplet.login), prints them and returns {user, password}. */
	private String[] readCredentials(byte[] f) {
		if (f[0] != 0 || f[1] != -1) {
			return null;
		}
		String name = null, pass = null;
		StringBuilder seen = new StringBuilder("login fields:");
		int p = 2;
		while (p < f.length && f[p] != 0) {
			int tag = f[p++];
			int end = p;
			switch (tag) {
			case 1: case 2: case 8:
				while (end < f.length && f[end] != 0) {
					end++;
				}
				break;
			case 3: end = p + 4; break;
			case 4: end = p + 6; break;
			case 5: end = p + 20; break;
			case 6: end = p + 2; break;
			case 7: end = p + 32; break;
			default:
				return null;
			}
			byte[] v = Arrays.copyOfRange(f, p, Math.min(end, f.length));
			if (tag == 1) {
				name = new String(v);
				seen.append(" user \"").append(name).append('"');
			} else if (tag == 2) {
				pass = new String(v);
				seen.append(" password (").append(pass.length()).append(" chars)");
			} else if (tag == 3) {
				seen.append(" address ").append(v[0] & 0xFF).append('.').append(v[1] & 0xFF).append('.').append(v[2] & 0xFF).append('.').append(v[3] & 0xFF);
			} else if (tag == 5) {
				seen.append(" client hash ").append(hex(v).replace(" ", ""));
			} else if (tag == 6) {
				seen.append(" protocol ").append(v[1]);
			} else if (tag == 8) {
				seen.append(" session id ").append(new String(v));
			}
			p = tag < 3 ? end + 1 : end;
		}
		say(seen.toString());
		return name == null || pass == null ? null : new String[] { name, pass };
	}

	private int readLength() throws IOException {
		return this.in.readUnsignedByte() | this.in.readUnsignedByte() << 8;
	}

	private byte[] readLoginFrame(int n) throws IOException {
		byte[] frame = new byte[n];
		this.in.readFully(frame);
		byte[] plain = new byte[n];
		int len = this.loginCipher.decrypt(frame, plain, n);
		return len < 0 ? null : Arrays.copyOf(plain, len);
	}

	private void sendLoginFrame(byte[] message) throws IOException {
		byte[] frame = new byte[message.length + 32];
		int n = this.loginCipher.encrypt(frame, message, message.length);
		synchronized (this.out) {
			this.out.write(new byte[] { (byte) n, (byte) (n >> 8) });
			this.out.write(frame, 0, n);
			this.out.flush();
		}
	}

	/** The next client message, or null when the client has closed the connection. */
	public Message readMessage() throws IOException {
		int b0 = this.in.read(), b1 = this.in.read();
		if (b1 < 0) {
			return null;
		}
		int len = b0 | (b1 & 7) << 8;
		boolean encrypted = (b1 & 8) != 0;
		byte[] body = new byte[len];
		this.in.readFully(body);
		if (encrypted) {
			byte[] decoded = new byte[len + 16];
			int n = this.codec.decode(body, len, decoded);
			if (n < 0) {
				throw new IOException("an encrypted message does not decode with the session's encoder key");
			}
			body = new byte[n];
			this.cipher.decrypt(body, decoded, 0, n);
		}
		return new Message(b1 >> 4 & 0x0F, encrypted, body);
	}

	/** Sends one device message of the given kind (ByteWriter.KIND_*). */
	public void sendFrame(int kind, byte[] body, int len) throws IOException {
		synchronized (this.out) {
			this.out.write(new byte[] { (byte) len, (byte) (kind << 4 | len >> 8 & 0x0F) });
			this.out.write(body, 0, len);
			this.out.flush();
		}
	}

	/** The client ends the session after 20 s without data: a keep-alive (channel 0) every 5 s. */
	private void startKeepAlive() {
		Thread t = new Thread(() -> {
			try {
				while (!this.socket.isClosed()) {
					Thread.sleep(5000);
					sendFrame(0, new byte[4], 4);
				}
			} catch (IOException | InterruptedException e) {
				close();
			}
		}, "keep-alive");
		t.setDaemon(true);
		t.start();
	}

	static String describeHandshake(Message m) {
		byte[] d = m.data;
		if (m.kind != 0xD || d.length != 16 || d[2] != 32) {
			return "expected the handshake (kind 0xD, opcode 32), got " + m;
		}
		int minutes = (d[3] & 0x1F) << 8 | d[4] & 0xFF;
		long seconds = (d[7] & 0xFFL) << 24 | (d[8] & 0xFF) << 16 | (d[9] & 0xFF) << 8 | d[10] & 0xFF;
		int version = (d[12] & 0xFF) << 24 | (d[13] & 0xFF) << 16 | (d[14] & 0xFF) << 8 | d[15] & 0xFF;
		return String.format("handshake: time zone UTC%s%02d:%02d%s, extra %02x %02x, client clock %s, resource revision %d, resource version %d",
				(d[3] & 0x20) != 0 ? "-" : "+", minutes / 60, minutes % 60, (d[3] & 0x40) != 0 ? " (daylight saving)" : "",
				d[5], d[6], Instant.ofEpochSecond(seconds), d[11], version);
	}

	private static void put(BigInteger value, byte[] out, int off, int len) {
		byte[] b = value.toByteArray();
		int n = Math.min(b.length, len);
		Arrays.fill(out, off, off + len, (byte) 0);
		System.arraycopy(b, b.length - n, out, off + len - n, n);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x ", x));
		}
		return s.toString().trim();
	}

	public void close() {
		try {
			this.socket.close();
		} catch (IOException ignored) {
		}
	}

	void say(String text) {
		System.out.println("device [" + this.socket.getPort() + "]: " + text);
	}
}
