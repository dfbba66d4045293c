package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Test;

/**
 * Several users on one stand-in device: the client of the login page, and other users that speak
 * the device protocol directly (the client's statics allow one client per JVM).
 */
public class MessageBoardTest extends AppletSession {
	private final List<Peer> peers = new ArrayList<>();

	/** Another user: logged in with the client's login, it sends KvmManager's frames and keeps the device's user messages. */
	private final class Peer {
		final ClientApplet app = new ClientApplet();
		/** [command BE16][length BE16][payload] of each channel 00 04 message. */
		final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		/**
		 * Taken from the first USER_STATE payload whose byte 1 is 0.
		 */
		final int id;

		Peer() throws Exception {
			app.connection = new ConnectionHolder(app, "127.0.0.1", device.port());
			set(app, "keyCipher", new LoginCipher());
			set(app, "clientKey", new byte[12]);
			Method login = ClientApplet.class.getDeclaredMethod("loginWithCredentials", String.class, String.class);
			login.setAccessible(true);
			// The login must succeed before the handshake below is sent.
			assertTrue((Boolean) login.invoke(app, "administrator", "password"));
			FileTransfer transfer = new FileTransfer();
			transfer.link = app.connection;
			transfer.timeZoneInfo = new byte[2];
			transfer.extraInfo = new byte[2];
			transfer.sendHandshake();
			// The reader starts before next is called, because next only polls what read queues.
			Thread reader = new Thread(this::read);
			reader.setDaemon(true);
			reader.start();
			id = next(ByteWriter.USER_STATE, p -> p[1] == 0)[0];
			peers.add(this);
		}

		private void read() {
			EncryptedProtocolSocket socket = app.connection.connection;
			byte[] head = new byte[2], body = new byte[4096];
			try {
				// The head holds a 12-bit length in head[0] and head[1]'s low nibble, e.g. {0x10,
				// 0x01} gives 272. Only frames with a zero high nibble, at least 6 bytes, and a 0,
				// CH_USER start are queued, minus those two bytes. A RuntimeException from the
				// socket ends the loop quietly.
				while (socket.readBytes(head, 2) >= 0) {
					int n = head[0] & 0xFF | (head[1] & 0x0F) << 8;
					if (n > 0 && socket.readBytes(body, n) < 0) {
						return;
					}
					if ((head[1] & 0xF0) == 0 && n >= 6 && body[0] == 0 && body[1] == ByteWriter.CH_USER) {
						received.add(Arrays.copyOfRange(body, 2, n));
					}
				}
			} catch (RuntimeException closed) {
			}
		}

		/** The payload of the next message with this command that matches. */
		byte[] next(int command, Predicate<byte[]> matches) throws InterruptedException {
			// Messages that do not match are dropped; null comes back once 10 seconds pass with
			// nothing new.
			for (byte[] m; (m = received.poll(10, TimeUnit.SECONDS)) != null;) {
				// m[1] is the low byte of the big-endian command, and the payload starts after the
				// 4-byte head.
				byte[] payload = Arrays.copyOfRange(m, 4, m.length);
				if (m[1] == command && matches.test(payload)) {
					return payload;
				}
			}
			return null;
		}

		/** A user frame as KvmManager.sendFrame builds it: ciphered and coded with this session's keys. */
		void send(int command, byte... payload) {
			// Six header bytes: channel in byte 1, command in byte 3, payload length in byte 5,
			// payload from byte 6.
			int n = 6 + payload.length;
			// the cipher works on whole 8-byte blocks
			byte[] plain = new byte[n + 8];
			plain[1] = ByteWriter.CH_USER;
			plain[3] = (byte) command;
			plain[5] = (byte) payload.length;
			System.arraycopy(payload, 0, plain, 6, payload.length);
			byte[] ciphered = new byte[n + 16], coded = new byte[n + 64];
			// encrypt's returned length is what encode takes as input, and l is the coded length.
			int l = app.packetEncoder.encode(ciphered, app.sessionCipher.encrypt(ciphered, 0, plain, 0, n), coded);
			byte[] frame = new byte[l + 2];
			frame[0] = (byte) l;
			// Low byte of l first, then its high bits with 8 set in the high nibble; for example l
			// = 48 gives 0x30, 0x08.
			frame[1] = (byte) (l >> 8 | 8);
			System.arraycopy(coded, 0, frame, 2, l);
			app.connection.connection.writeAll(frame, frame.length);
		}
	}

	private static void set(ClientApplet app, String name, Object value) throws Exception {
		Field f = ClientApplet.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(app, value);
	}

	@After
	public void stopClient() throws Exception {
		ClientApplet client = ClientApplet.getInstance();
		// Stops only a client that got that far; stop runs on the event thread.
		if (client != null && client.clientMode == 2 && client.mainFrame != null) {
			SwingUtilities.invokeAndWait(client::stop);
		}
		for (Peer p : peers) {
			p.app.connection.connection.disconnect();
		}
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, at most 200 times, then checks once more so a failure carries the
		// message.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Logs the page's client in and returns its board once it lists All Users and the users. */
	private MessageOSD boardListing(int users) throws Exception {
		login("administrator", "password");
		await("the client's board lists " + users + " users", () -> {
			ClientApplet c = ClientApplet.getInstance();
			return c.clientMode == 2 && c.mainFrame != null && c.mainFrame.messageOsd != null
					&& c.mainFrame.messageOsd.userList.getModel().getSize() == users + 1;
		});
		MessageOSD board = ClientApplet.getInstance().mainFrame.messageOsd;
		assertEquals("All Users", board.userList.getModel().getElementAt(0).toString());
		return board;
	}

	/** The text of the board's chat pane or status line. */
	private static String text(MessageOSD board, String name) {
		try {
			Field f = MessageOSD.class.getDeclaredField(name);
			f.setAccessible(true);
			Object c = f.get(board);
			// The field is a private JLabel or JTextPane, read by reflection.
			return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextPane) c).getText();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Payload: target in byte 0, 1 in bytes 1 and 6, text from byte 7.
	 */
	private static byte[] chat(int to, String text) {
		byte[] b = text.getBytes();
		byte[] p = new byte[7 + b.length];
		p[0] = (byte) to;
		p[1] = 1;
		p[6] = 1;
		System.arraycopy(b, 0, p, 7, b.length);
		return p;
	}

	@Test
	public void messageFromAnotherUserOpensTheBoardAndShowsThere() throws Exception {
		Peer peer = new Peer();
		MessageOSD board = boardListing(2);
		// Command 8 addressed to 0; the board must open and show the text under the sender's name
		// and address.
		peer.send(8, chat(0, "hello from the other user"));
		await("the board shows the message", () -> text(board, "chatPane").contains("administrator(127.0.0.1):hello from the other user"));
		assertTrue(board.isShowing());
	}

	@Test
	public void kvmOccupiedByAnotherUserIsShownUntilReleased() throws Exception {
		Peer peer = new Peer();
		MessageOSD board = boardListing(2);
		peer.send(9, (byte) 1);
		await("the board shows who holds KVM", () -> text(board, "statusLabel").equals("administrator occupied KVM") && !board.kvmButton.isEnabled());
		assertEquals("No Access", board.kvmButton.getToolTipText());
		// Command 9 with 0 after 1 must re-enable the KVM button.
		peer.send(9, (byte) 0);
		await("the board offers KVM again", () -> board.kvmButton.isEnabled() && "Occupy KVM".equals(board.kvmButton.getToolTipText()));
	}

	@Test
	public void chatSwitchedOffIsToldToTheOtherUsers() throws Exception {
		Peer peer = new Peer();
		MessageOSD board = boardListing(2);
		int self = board.getCurrentUser().getId();
		SwingUtilities.invokeAndWait(board.chatButton::doClick);
		// The peer must hear this user's state with byte 1 equal to 1 and the top bit of byte 2
		// set.
		assertNotNull(peer.next(ByteWriter.USER_STATE, p -> p[0] == self && p[1] == 1 && (p[2] & 0x80) != 0));
	}

	@Test
	public void longTextToOneUserArrivesWholeAndOnlyThere() throws Exception {
		Peer to = new Peer(), other = new Peer();
		MessageOSD board = boardListing(3);
		StringBuilder s = new StringBuilder();
		// Builds "0 1 2 ..." until it reaches 2000 characters, then cuts to exactly 2000.
		for (int i = 0; s.length() < 2000; i++) {
			s.append(i).append(' ');
		}
		String text = s.substring(0, 2000);
		// Selects the row whose id matches the target peer, sends, then selects row 0 and sends
		// "to all".
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < board.userList.getModel().getSize(); i++) {
				if (((HostEntry) board.userList.getModel().getElementAt(i)).getId() == to.id) {
					board.selectUser(i);
				}
			}
			board.sendMessage(text);
			board.selectUser(0);
			board.sendMessage("to all");
		});
		byte[] got = to.next(ByteWriter.USER_MESSAGE, p -> p[2] == 0);
		assertEquals(text, new String(got, 3, got.length - 3));
		// next returns the first match, so getting "to all" first shows the long text never
		// reached this peer.
		byte[] first = other.next(ByteWriter.USER_MESSAGE, p -> p[2] == 0);
		assertEquals("to all", new String(first, 3, first.length - 3));
	}

	/** The question the client is asking in a dialog of its own, once it shows. */
	private static JOptionPane question() throws InterruptedException {
		// Checks every 100 ms, up to 200 times, for a showing JDialog whose first component is a
		// JOptionPane.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no question shown");
	}

	@Test
	public void aTalkRequestAcceptedWithoutSoundIsAnswered() throws Exception {
		Peer peer = new Peer();
		MessageOSD board = boardListing(2);
		int self = board.getCurrentUser().getId();
		peer.send(ByteWriter.USER_TALK_REQUEST, (byte) peer.id, (byte) 0, (byte) self, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		JOptionPane question = question();
		// Setting the value answers the question as if Yes were pressed.
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
		assertNotNull(peer.next(ByteWriter.USER_TALK_REPLY, p -> p[0] == peer.id && p[1] == self));
	}

	@Test
	public void typingPastAFieldsByteLimitKeepsWhatFits() throws Exception {
		// a wide character into plain text that uses more than half of the 10 bytes
		Document wide = new ByteLimitedDocument(10);
		wide.insertString(0, "abcdef", null);
		wide.insertString(6, "\u4e2d", null);
		// The wide character is dropped whole rather than cut.
		assertEquals("abcdef", wide.getText(0, wide.getLength()));
		// plain text past the limit, two bytes after characters of two bytes each in UTF-8
		Document plain = new ByteLimitedDocument("\u00e9\u00e9\u00e9\u00e9".getBytes().length + 2);
		plain.insertString(0, "\u00e9\u00e9\u00e9\u00e9", null);
		plain.insertString(4, "abc", null);
		assertEquals("\u00e9\u00e9\u00e9\u00e9ab", plain.getText(0, plain.getLength()));
	}
}
