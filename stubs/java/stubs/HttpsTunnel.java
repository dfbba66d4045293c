/*
 * The stand-in device's end of HttpsTunnelClient: HTTPS on the device's own port, with a self-signed
 * certificate that keytool makes on first use. Each POST body is a login message to the device,
 * each answer's body the device's reply; the login is DeviceSession's. A session logged in here
 * waits in StandInDevice.tunnelLogins for the direct connection that resumes it.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class HttpsTunnel {
	private static final Path DIR = Paths.get(System.getProperty("java.io.tmpdir"), "stand-in-device");
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static SSLContext context;

	/** The trust store that holds the stand-in's certificate (made now if there is none yet). */
	public static synchronized Path trustStore() throws IOException {
		if (!Files.exists(DIR.resolve("trust.jks"))) {
			Path made = Files.createTempDirectory(DIR.getParent(), "stand-in-device");
			Path keys = made.resolve("device.p12");
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
					"-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit")
					.redirectErrorStream(true).start();
			String said = new String(keytool.getInputStream().readAllBytes());
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool: " + said);
				}
				KeyStore trust = KeyStore.getInstance("JKS");
				trust.load(null, null);
				trust.setCertificateEntry("device", load(keys).getCertificate("device"));
				try (OutputStream out = Files.newOutputStream(made.resolve("trust.jks"))) {
					trust.store(out, PASSWORD);
				}
				// both files appear at once; a stand-in that got there first keeps its own
				Files.move(made, DIR, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException | GeneralSecurityException | InterruptedException e) {
				if (!Files.exists(DIR.resolve("trust.jks"))) {
					throw new IOException("cannot make the tunnel certificate: " + e.getMessage(), e);
				}
			}
		}
		return DIR.resolve("trust.jks");
	}

	private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	private static synchronized SSLContext context() throws IOException, GeneralSecurityException {
		if (context == null) {
			trustStore();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(load(DIR.resolve("device.p12")), PASSWORD);
			context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
		}
		return context;
	}

	/** Runs the login over HTTPS on an accepted connection whose first byte (in consumed) was a TLS hello. */
	static void serve(StandInDevice device, Socket plain, InputStream consumed) throws IOException {
		SSLSocket tls;
		try {
			tls = (SSLSocket) context().getSocketFactory().createSocket(plain, consumed, true);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		DeviceSession session = new DeviceSession(device, tls, new Requests(tls.getInputStream()), new Answers(tls.getOutputStream()));
		session.say("HTTPS tunnel opened");
		try {
			if (session.login()) {
				synchronized (device.tunnelLogins) {
					device.tunnelLogins.add(0, session);
				}
				session.say("tunnel login done; the session goes on over a direct connection");
			}
		} catch (IOException e) {
			session.say("tunnel closed: " + e.getMessage());
		} finally {
			tls.close();
		}
	}

	/** The bodies of the client's POSTs, one after the other. */
	private static final class Requests extends InputStream {
		private final DataInputStream in;
		private byte[] body = new byte[0];
		private int next;

		Requests(InputStream in) {
			this.in = new DataInputStream(in);
		}

		public int read() throws IOException {
			while (this.next == this.body.length) {
				String request = line();
				if (request == null) {
					return -1;
				}
				if (!request.startsWith("POST ") || !request.endsWith(" HTTP/1.1")) {
					throw new IOException("not a tunnel request: " + request);
				}
				int length = 0;
				for (String header = line(); header != null && !header.isEmpty(); header = line()) {
					int colon = header.indexOf(':');
					if (colon <= 0) {
						throw new IOException("a header line without a name: " + header);
					}
					if (header.substring(0, colon).equalsIgnoreCase("Content-Length")) {
						length = Integer.parseInt(header.substring(colon + 1).trim());
					}
				}
				this.body = new byte[length];
				this.in.readFully(this.body);
				this.next = 0;
			}
			return this.body[this.next++] & 0xFF;
		}

		/** One CRLF-ended line, or null at the end of the stream. */
		private String line() throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c; (c = this.in.read()) != '\n'; line.append((char) c)) {
				if (c < 0) {
					return null;
				}
			}
			return line.toString().replace("\r", "");
		}
	}

	/** Each flush is one answer, its body what was written since the last. */
	private static final class Answers extends ByteArrayOutputStream {
		private final OutputStream out;

		Answers(OutputStream out) {
			this.out = out;
		}

		public synchronized void flush() throws IOException {
			byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: application/x\r\nContent-Length: " + size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
			byte[] answer = new byte[head.length + size()];
			System.arraycopy(head, 0, answer, 0, head.length);
			System.arraycopy(this.buf, 0, answer, head.length, size());
			this.out.write(answer);
			this.out.flush();
			reset();
		}
	}
}
