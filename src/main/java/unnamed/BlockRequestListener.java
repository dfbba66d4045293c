package unnamed;

import java.util.EventListener;

/**
 * Listener for the device's block requests on one mounted medium (see PacketChannel); getFileId
 * returns the file id the device quotes in its requests.
 */
public interface BlockRequestListener extends EventListener {
	int getFileId();

	void serveRead(PacketChannel channel, UsbRequestBuffer request);

	void serveWrite(PacketChannel channel, UsbRequestBuffer request);

	void beginWrite(int blockAddr, int blockCount);

	void writeData(byte[] data, int offset, int len);
}
