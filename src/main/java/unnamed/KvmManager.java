package unnamed;

import app.audio.custom.AudioConfig;
import app.audio.custom.AudioDecoder;
import app.audio.custom.AudioPacketizer;
import app.audio.custom.RtpReceiver;
import app.audio.custom.RtpSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.format.AudioFormat;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * getInstance builds the manager lazily; after resetInstance the next call starts with fresh user
 * and receiver maps.
 */
public final class KvmManager {
	public static KvmManager getInstance() {
		if (instance == null)
			instance = new KvmManager();
		return instance;
	}

	protected KvmManager() {
		users = new HashMap();
		receivers = new HashMap();
		allUsersEntry = null;
		listener = null;
		ownId = 0;
		holderId = -1;
		receiverStarted = false;
		audioStarting = false;
		audioReady = false;
		audioAvailable = true;
		osd = MessageOSD.getInstance();
		// The "All Users" entry is stored under its own id. refreshUserList puts it back after
		// every clear, so it always heads the list.
		HostEntry hostentry = new HostEntry();
		hostentry.setName("All Users");
		hostentry.setAddress("0.0.0.0");
		hostentry.setId(0);
		hostentry.setAddressHidden(true);
		allUsersEntry = hostentry;
		users.put(new Integer(allUsersEntry.getId()), allUsersEntry);
	}

	protected final void setListener(RemoteViewPanel remoteviewpanel) {
		listener = remoteviewpanel;
	}

	/**
	 * sender is the sender's id and kind the message kind. Kind 0 appends payloadText to the OSD; kind
	 * 1 rebuilds the user list from payload. Text from ownId itself is not appended.
	 * users.get may return null for an unknown sender.
	 */
	public final void onPacket(byte sender, byte to, int kind, byte[] data) {
		senderId = sender;
		payload = data;
		payloadText = new String(data);
		switch (kind) {
		case 0: // '\0'
			if (!osd.getCurrentUser().isChatOff()
					&& !WindowGridPanel.getInstance().isGridMode()
					&& !osd.isShowing()) {
				osd.switchPanel(true);
				showOsd();
			}
			HostEntry hostentry = (HostEntry) users.get(new Integer(
					senderId));
			if (senderId == 0) {
				osd.appendMessage(hostentry, payloadText, 5);
				return;
			}
			if (senderId != ownId)
				osd.appendMessage(hostentry, payloadText, 1);
			break;

		case 1: // '\001'
			refreshUserList();
			break;
		}
	}

	public final void showOsd() {
		if (WindowGridPanel.getInstance().isGridMode())
			return;
		osd.onShow(true);
	}

	/**
	 * Status code for the holder is 3 when it holds KVM and 4 when it holds KM; 4 wins when both
	 * apply. Otherwise it is 0, the holder is dropped and the view takes the focus again (another
	 * user's KVM switched it off). Every other entry with access
	 * gets the code, plus 0x80 when its chat is off: such an entry under KM gets 0x84.
	 */
	private void refreshStates() {
		if (holderId < 0)
			return;
		HostEntry hostentry;
		if ((hostentry = (HostEntry) users.get(new Integer(holderId))) == null)
			return;
		int i = -1;
		if (hostentry.holdsKvm()) {
			if (!hostentry.isLocal())
				WindowGridPanel.getInstance().applyViewSettings(false);
			i = 3;
			osd.setStatus(hostentry + " occupied KVM");
			if (listener != null)
				listener.onStatusChanged(3, hostentry);
		}
		if (hostentry.holdsKm()) {
			i = 4;
			osd.setStatus(hostentry + " occupied KM");
			if (listener != null)
				listener.onStatusChanged(4, hostentry);
		}
		if (i == -1) {
			holderId = -1;
			i = 0;
			WindowGridPanel.getInstance().applyViewSettings(true);
			osd.setStatus(" ");
			if (listener != null)
				listener.onStatusChanged(0, hostentry);
		}
		for (Iterator iterator = users.entrySet().iterator(); iterator.hasNext();) {
			HostEntry hostentry1 = (HostEntry) ((Map.Entry) iterator.next()).getValue();
			if (!hostentry1.hasNoAccess() && hostentry1.getId() != holderId) {
				if (hostentry1.isChatOff())
					hostentry1.setStatus(i | 0x80);
				else
					hostentry1.setStatus(i);
			}
		}

	}

	private void refreshUserList() {
		HostEntry hostentry1 = null;
		HostEntry selected = osd.getSelectedUser();
		osd.userList.getSelectedIndex();
		osd.clearUserList();
		users.clear();
		users.put(new Integer(allUsersEntry.getId()), allUsersEntry);
		osd.addListItem(allUsersEntry);
		int k = -1;
		// each user record is 32 bytes long
		for (int j = 0; j < payload.length && j + 32 <= payload.length; j += 32) {
			// Trailing bytes short of a full record are ignored: a 70-byte payload yields two
			// records.
			hostentry1 = HostEntry.parse(payload, j);
			if (hostentry1.holdsKvm() || hostentry1.holdsKm())
				k = 0;
			osd.addListItem(hostentry1);
			if (hostentry1.getId() == ownId) {
				hostentry1.setLocal();
				osd.setCurrentUser(hostentry1);
				// receiverStarted limits audio setup to one attempt per manager, and initAudio
				// runs off the calling thread.
				if (Config.audioEnabled && !receiverStarted) {
					receiverStarted = true;
					if (testJmf()) {
						audioStarting = true;
						osd.setListener(this);
						(new Thread(new Runnable() {

							public final void run() {
								initAudio();
							}
						})).start();
					}
				}
				if (hostentry1.hasNoAccess())
					listener.onStatusChanged(5, hostentry1);
			}
			if (hostentry1.isActive())
				holderId = hostentry1.getId();
			users.put(new Integer(hostentry1.getId()), hostentry1);
		}

		// k stays -1 when no listed record holds KVM or KM.
		if (k == -1 && holderId >= 0 && listener != null)
			listener.onStatusChanged(0, hostentry1);
		refreshStates();
		osd.updateAccessButtons();
		osd.selectUser(0);
		// Reselects the previously chosen user by id after the rebuild; otherwise index 0, "All
		// Users", stays selected.
		if (selected != null) {
			for (int i = 0; i < osd.userList.getModel().getSize(); i++) {
				HostEntry hostentry;
				if ((hostentry = (HostEntry) osd.userList.getModel()
						.getElementAt(i)).getId() == selected.getId()) {
					osd.selectUser(i);
					break;
				}
			}

		}
		// Receivers for users no longer listed are dropped before missing ones are created.
		if (Config.audioEnabled && audioStarting && audioAvailable) {
			pruneReceivers();
			updateReceivers();
		}
		if (WindowGridPanel.getInstance().isGridMode())
			return;
		osd.layoutPanel.repaint();
	}

	private void pruneReceivers() {
		synchronized (receivers) {
			Map.Entry entry;
			for (Iterator iterator = receivers.entrySet().iterator(); iterator
					.hasNext();) {
				Integer integer;
				if (users
						.get(integer = (Integer) (entry = (Map.Entry) iterator
								.next()).getKey()) == null)
					iterator.remove();
			}

		}
	}

	/**
	 * Entries not local get a receiver, and their talk state is taken from the receiver's when not yet
	 * set. The local entry, the current user, takes the sender's talk state.
	 */
	private void updateReceivers() {
		for (Iterator iterator = users.entrySet().iterator(); iterator.hasNext();) {
			HostEntry hostentry = (HostEntry) ((Map.Entry) iterator.next()).getValue();
			if (!hostentry.isLocal()) {
				if (!hostentry.hasTalkState())
					hostentry.setTalkState(getReceiver(hostentry).getTalkState());
				continue;
			}
			if (audio != null)
				hostentry.setTalkState(audio.getTalkState());
		}

	}

	protected final void onUserState(int userId, byte[] state) {
		// In byte 0, subtype 0 sets ownId from byte 1; subtypes 1 and 2 set userId's status
		// from byte 1.
		switch (state[0]) {
		case 0: // '\0'
			ownId = state[1];
			break;

		case 1: // '\001'
		case 2: // '\002'
			HostEntry hostentry;
			if ((hostentry = (HostEntry) users.get(new Integer(userId))) == null)
				break;
			hostentry.setStatus(state[1]);
			if (hostentry.isActive())
				holderId = userId;
			refreshStates();
			osd.updateAccessButtons();
			osd.refreshUser(hostentry);
			break;
		}
	}

	protected final void onCommandResult(int command, int request, int result) {
		switch (command) {
		case ByteWriter.USER_ACCESS:
			osd.showRequestResult(request, result);
			break;
		}
	}

	protected final void onTalkRequest(int requester, int target) {
		if (target != ownId)
			return;
		HostEntry hostentry;
		if ((hostentry = (HostEntry) users.get(new Integer(requester))) == null)
			return;
		boolean accepted;
		// Without a ready audio device the answer is still sent, but nothing is switched on.
		if ((accepted = osd.confirmTalkRequest(hostentry)) && audioReady)
			if (audio.getTalkState() == 0) {
				audio.togglePause();
				osd.getCurrentUser().setTalkState(1);
			} else {
				osd.getCurrentUser().setTalkState(1);
			}
		// 8-byte reply: the requester id, 0, our own id, 0, then a big-endian 1 if accepted or
		// 0 if not, sent as command 12.
		byte abyte0[] = new byte[8];
		abyte0[0] = (byte) hostentry.getId();
		abyte0[1] = 0;
		abyte0[2] = (byte) ownId;
		abyte0[3] = 0;
		if (accepted)
			putInt(abyte0, 4, 1);
		else
			putInt(abyte0, 4, 0);
		sendFrame(abyte0, 8, 12);
		osd.userList.invalidate();
		osd.userList.repaint();
	}

	protected final void onTalkAccepted(int requester, int responder) {
		if (requester != ownId)
			return;
		HostEntry hostentry;
		if ((hostentry = (HostEntry) users.get(new Integer(responder))) == null)
			return;
		RtpReceiver rtpreceiver;
		// The peer's stream may not have come yet: state 2 lets onUserJoin start it then.
		if ((rtpreceiver = (RtpReceiver) receivers.get(new Integer(responder)))
				.setPlaying(true))
			hostentry.setTalkState(1 | 0x80);
		else
			hostentry.setTalkState(2);
		SwingUtilities.updateComponentTreeUI(osd.userList);
	}

	public final void sendText(byte byte0, String s) {
		byte abyte0[] = s.getBytes();
		int k = 7 + abyte0.length;
		int i1 = 8;
		byte abyte1[];
		(abyte1 = new byte[abyte0.length + 8])[0] = byte0;
		abyte1[1] = 1;
		putInt(abyte1, 2, 0);
		abyte1[6] = 0;
		// Chunk size is 1024 - 128 = 896 bytes. A 100-byte text goes out as one 107-byte frame
		// with byte 6 set to 1.
		int j1 = 1024 - 1024 / 8;
		System.arraycopy(abyte0, 0, abyte1, 7, abyte0.length);
		byte abyte2[] = abyte1;
		int j = k;
		i1 = 0;
		// long texts go out in chunks of j1 text bytes; byte 6 marks the last one
		if (j > 1024) {
			int l = j - 7;
			abyte2[6] = 0;
			for (i1 = 0; i1 < l / j1; i1++) {
				System.arraycopy(abyte0, i1 * j1, abyte2, 7, j1);
				sendFrame(abyte2, j1 + 7, 8);
				ClientApplet.sleepMillisAlt(1);
			}

			System.arraycopy(abyte0, i1 * j1, abyte2, 7, l % j1);
			abyte2[6] = 1;
			sendFrame(abyte2, l % j1 + 7, 8);
		} else {
			abyte2[6] = 1;
			sendFrame(abyte2, j, 8);
		}
	}

	public final void sendCommand(int command) {
		byte abyte0[] = new byte[1];
		abyte0[0] = (byte) command;
		sendFrame(abyte0, 1, 9);
	}

	public final void sendUserInfo(HostEntry hostentry) {
		int i = hostentry.getStatus();
		byte abyte0[] = new byte[3];
		abyte0[0] = (byte) hostentry.getId();
		abyte0[1] = 1;
		abyte0[2] = (byte) i;
		sendFrame(abyte0, abyte0.length, 10);
	}

	/**
	 * Big-endian: putInt(b, 4, 1) writes 0, 0, 0, 1.
	 */
	private static void putInt(byte abyte0[], int i, int j) {
		abyte0[i] = (byte) (j >> 24);
		abyte0[i + 1] = (byte) (j >> 16 & 0xff);
		abyte0[i + 2] = (byte) (j >> 8 & 0xff);
		abyte0[i + 3] = (byte) j;
	}

	/**
	 * A length of zero or less sends nothing. Example: a 3-byte payload for command 10 starts 9,
	 * 0, 0, 4, 0, 10, 0, 3.
	 */
	private static void sendFrame(byte abyte0[], int i, int j) {
		if (i <= 0)
			return;
		byte abyte1[];
		int i1 = i + 6;
		// header: frame length, channel, command, payload length
		(abyte1 = new byte[i + 50])[0] = (byte) i1;
		abyte1[1] = (byte) (i1 >> 8);
		abyte1[2] = 0;
		abyte1[3] = 4;
		abyte1[4] = (byte) (j >> 8 & 0xff);
		abyte1[5] = (byte) j;
		abyte1[6] = (byte) (i >> 8 & 0xff);
		abyte1[7] = (byte) i;
		System.arraycopy(abyte0, 0, abyte1, 8, i);
		i += 8;
		byte abyte2[] = abyte1;
		int l = i;
		// Everything after the two length bytes is encrypted and compressed into the same buffer.
		// The new length has bit 3 of its high byte set, and l + 2 bytes are sent.
		if (useEncryption) {
			byte abyte3[] = new byte[abyte1.length + 10];
			byte abyte4[] = new byte[abyte1.length + 10];
			ClientApplet clientapplet;
			int k = (clientapplet = ClientApplet.getInstance()).sessionCipher.encrypt(
					abyte4, 0, abyte1, 2, i - 2);
			l = clientapplet.packetEncoder.encode(abyte4, k, abyte3);
			System.arraycopy(abyte3, 0, abyte1, 2, l);
			abyte1[0] = (byte) l;
			abyte1[1] = (byte) (l >> 8);
			abyte1[1] |= 8;
			abyte2 = abyte1;
			l += 2;
		}
		ClientApplet.getInstance().connection.connection.writeAll(abyte2, l);
	}

	/**
	 * The current user toggles its own sender pause. For others, the low 7 bits of the talk state
	 * pick the step: 0 sends command 11, 2 resets to 0 keeping bit 7, and 1 stops playback and
	 * sets 0x80. The receiver's talk state then mirrors the entry's.
	 */
	public final synchronized void toggleTalk(HostEntry hostentry) {
		if (!audioReady)
			return;
		if (hostentry.isLocal()) {
			if (audio.togglePause())
				hostentry.setTalkState(1);
			else
				hostentry.setTalkState(0);
			audio.setTalkState(hostentry.getTalkState());
		} else {
			RtpReceiver rtpreceiver = getReceiver(hostentry);
			int i;
			switch ((i = hostentry.getTalkState()) & 0x7f) {
			case 0: // '\0'
				byte abyte0[] = new byte[8];
				abyte0[0] = (byte) ownId;
				abyte0[1] = 0;
				abyte0[2] = (byte) hostentry.getId();
				abyte0[3] = 0;
				sendFrame(abyte0, 8, 11);
				break;

			case 2: // '\002'
				hostentry.setTalkState(0 | i & 0x80);
				break;

			case 1: // '\001'
				rtpreceiver.setPlaying(false);
				hostentry.setTalkState(0x80);
				break;
			}
			rtpreceiver.setTalkState(hostentry.getTalkState());
		}
		SwingUtilities.updateComponentTreeUI(osd.userList);
	}

	/**
	 * Returns null once audio is marked unavailable. There is one receiver per user id, created
	 * under the map lock and set up on a new thread, so callers may get it before it is
	 * configured.
	 */
	private RtpReceiver getReceiver(HostEntry hostentry) {
		final HostEntry target = hostentry;
		if (!audioAvailable)
			return null;
		RtpReceiver rtpreceiver;
		synchronized (receivers) {
			RtpReceiver rtpreceiver1;
			if ((rtpreceiver1 = (RtpReceiver) receivers.get(new Integer(
					hostentry.getId()))) != null)
				return rtpreceiver1;
			receivers.put(new Integer(hostentry.getId()),
					rtpreceiver = new RtpReceiver());
		}
		final RtpReceiver receiver = rtpreceiver;
		(new Thread(new Runnable() {

			public final void run() {
				initReceiver(receiver, target);
			}
		})).start();
		return rtpreceiver;
	}

	protected final void initReceiver(RtpReceiver rtpreceiver, HostEntry hostentry) {
		System.out.println("Create Receiver");
		// wait until the local audio device is ready; without one ("No audio device") there is none
		for (; !audioReady; ClientApplet.sleepMillisAlt(100))
			if (!audioAvailable)
				return;
		long l = System.currentTimeMillis();
		rtpreceiver.setListener(this);
		rtpreceiver.configure(AudioConfig.talkAddress, hostentry.getId());
		rtpreceiver.startReceiving();
		System.out.println("My name is " + audio.getCname());
		long l1 = System.currentTimeMillis() - l;
		System.out.println("Init audio device needs " + l1 / 1000L
				+ " seconds");
	}

	/**
	 * Creating an AudioFormat throws NoClassDefFoundError when the JMF classes are absent; audio
	 * is then not started.
	 */
	private boolean testJmf() {
		try {
			AudioFormat audioformat = new AudioFormat(
					"gsm/rtp", 8000D, 8, 1);
		} catch (NoClassDefFoundError _ex) {
			JOptionPane.showMessageDialog(ClientWindow.getActiveFrame(),
					"You don't have JMF to support audio");
			System.out.println("the JMF test is failed");
			System.out.println(_ex);
			return false;
		}
		return true;
	}

	final void initAudio() {
		byte abyte0[] = new byte[32];
		long l = System.currentTimeMillis();
		osd.setStatus("Init audio device...");
		// Packetizer and decoder both get the same config bytes, 0 through 31.
		for (int i = 0; i < abyte0.length; i++)
			abyte0[i] = (byte) i;

		AudioPacketizer.setCodecConfig(abyte0);
		AudioDecoder.setCodecConfig(abyte0);
		RtpSender.registerPlugins();
		RtpReceiver.registerDepacketizer();
		audio = new RtpSender();
		audio.configure(AudioConfig.talkAddress, osd.getCurrentUser()
				.getId());
		if (!audio.transmitMicrophone()) {
			audioAvailable = false;
			osd.setStatus("No audio device");
			return;
		} else {
			audioReady = true;
			osd.setStatus("");
			long l1 = System.currentTimeMillis() - l;
			System.out.println("Init audio device needs " + l1 / 1000L
					+ " seconds");
			return;
		}
	}

	static void resetInstance() {
		instance = null;
	}

	public final synchronized void onUserJoin(int i) {
		System.out.println("New user is coming:" + i);
		HostEntry hostentry;
		if ((hostentry = (HostEntry) users.get(new Integer(i))) == null)
			return;
		RtpReceiver rtpreceiver = getReceiver(hostentry);
		// Bit 7 is set; if the state was 2 and playback starts, the talk state becomes 0x81.
		hostentry.setTalkState(hostentry.getTalkState() | 0x80);
		if ((hostentry.getTalkState() & 0x7f) == 2 && rtpreceiver.setPlaying(true))
			hostentry.setTalkState(0x81);
		rtpreceiver.setTalkState(hostentry.getTalkState());
		SwingUtilities.updateComponentTreeUI(osd.userList);
	}

	private static KvmManager instance;
	private HashMap users;
	private HashMap receivers;
	private HostEntry allUsersEntry;
	/**
	 * Stays true throughout, so sendFrame always encrypts and compresses.
	 */
	private static boolean useEncryption = true;
	private RemoteViewPanel listener;
	private byte senderId;
	private byte payload[];
	private String payloadText;
	MessageOSD osd;
	private int ownId;
	private int holderId;
	private RtpSender audio;
	private boolean receiverStarted;
	private boolean audioStarting;
	private volatile boolean audioReady;
	private volatile boolean audioAvailable;
}
