/*
 * Opens one encrypted socket at construction and uses it as the current, primary and secondary
 * connection, recording it in connectionMap under the hex form of its key. If connecting throws,
 * connection is set to null, connected stays false and the constructor returns early, so the
 * connection methods here need connected to be true first. release sends the current connection
 * through close and disconnects any other socket directly.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;

public final class ConnectionHolder {
	public boolean connected;
	public boolean disposed;
	// set once the login succeeded: from then on a failed read ends the session
	public boolean authenticated;
	private EncryptedProtocolSocket primaryConnection;
	private EncryptedProtocolSocket secondaryConnection;
	public EncryptedProtocolSocket connection;
	// the Macro dialog's link for the device's system macros, over connection
	public ServerLink link = new ServerLink(this);
	private byte[] buffer;
	OrderedMap connectionMap;

	public ConnectionHolder(ClientApplet client, String host, int port) {
		// The 32-byte buffer is handed to setKey below, before the key is read back for the map
		// entry.
		this.buffer = new byte[32];
		this.connectionMap = new OrderedMap();
		this.connected = false;
		this.disposed = false;

		try {
			this.connection = new EncryptedProtocolSocket();
			this.connection.connect(host, port, true);
		} catch (IOException e) {
			this.connection = null;
			return;
		}

		this.primaryConnection = this.connection;
		this.secondaryConnection = this.connection;
		this.connected = true;
		this.connection.setKey(this.buffer);
		// Keyed by the hex text of getKey() as it stands after setKey, so a later lookup must use
		// that same hex form.
		this.connectionMap.put(FileTransfer.bytesToHex(this.connection.getKey()), this.connection);
	}

	public final byte[] getAddressBytes() {
		InetAddress address;
		// Uses the current connection, which is null after a failed connect.
		address = this.connection.getLocalAddress();
		return address.getAddress();
	}

	public final void close() {
		this.connection.disconnect();
	}

	public final void release(EncryptedProtocolSocket socket) {
		if (socket == null) {
			return;
		} else if (socket == this.connection) {
			this.close();
		} else {
			socket.disconnect();
		}
	}

	public final EncryptedProtocolSocket getPrimaryConnection() {
		return this.primaryConnection;
	}

	public final void setPrimaryConnection(EncryptedProtocolSocket socket) {
		this.primaryConnection = socket;
	}

	public final EncryptedProtocolSocket getSecondaryConnection() {
		return this.secondaryConnection;
	}

	public final void setSecondaryConnection(EncryptedProtocolSocket socket) {
		this.secondaryConnection = socket;
	}
}
