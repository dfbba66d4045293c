/*
 * Opens a disk- or CD-image session picked by an operation's method code, serves the block reads
 * and writes that PacketChannel routes to it by file id, and on unmount mirrors the image's FAT
 * directory tree into a host folder. Block I/O goes through DiskImageTransfer.readBlock and
 * writeBlock, with the layout's reservedSectors value used as the byte length of one block. At
 * unmount the FAT is held in two copies, and syncDirectory lists each directory under both to
 * extract stale files and queue host deletions that run after the walk.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class DiskImageMount implements BlockRequestListener {
	DiskImageTransfer state;
	/**
	 * Dispatches on op.getMethod(): 4 and 2 mount a FAT volume through DeviceIoImpl or
	 * DeviceIoFile, with 2 also storing the total size in op; 1, 3, 5 and 6 keep the result of
	 * loadImage, saveImage or syncImage as status; 7 opens a CD image.
	 */
	public static DiskImageMount open(ImageOperation op, final PanelListener listener)
	{
		final DiskImageMount sess = new DiskImageMount();
		sess.state.listener = listener;

		switch (op.getMethod()) {
		case 4:
			sess.state.operation = op;
			sess.state.device = new DeviceIoImpl();
			sess.state.volume.setDevice(sess.state.device);
			sess.state.device.sendCommand(sess.state.volume, op.getImageName(), 1);
			sess.state.volume.mount(true);
			sess.state.info = sess.state.volume.getBootSector();
			break;
		case 2:
			sess.state.operation = op;
			sess.state.device = new DeviceIoFile();
			sess.state.volume.setDevice(sess.state.device);
			sess.state.device.sendCommand(sess.state.volume, op.getImageName(), 1);
			sess.state.volume.mount(false);
			sess.state.info = sess.state.volume.getBootSector();
			op.setSize(sess.state.volume.getTotalSize());
			break;
		case 1:
			sess.status = sess.state.loadImage(op);
			break;
		case 3:
			sess.status = sess.state.saveImage(op);
			break;
		case 7:
			sess.state.operation = op;
			String fname = op.getImageName();
			sess.state.device = null;
			// Extensions compare case-insensitively, so DISK.ISO gets BlockFileReader and
			// track.BIN gets CdImageReader; any other name ends with status -2.
			if (fname.toLowerCase().endsWith(".iso")) {
				sess.state.device = new BlockFileReader();
			}
			if (fname.toLowerCase().endsWith(".bin")) {
				sess.state.device = new CdImageReader();
			}
			if (sess.state.device == null) {
				sess.status = -2;
				break;
			}
			sess.state.volume = null;
			long result = sess.state.device.sendCommand(null, fname, 1);
			if (sess.state.listener != null)
				sess.state.listener.onClose();
			sess.state.info = new FatVolumeInfo();
			// reservedSectors doubles as the block size, so each CD block is 2048 bytes; a read of
			// 3 blocks from address 16 returns 6144 bytes.
			sess.state.info.reservedSectors = 2048;
			sess.state.info.sectorsPerCluster = 1;
			op.setSize(result);
			sess.status = (result == -2) ? -2 : 0;
			break;
		case 5:
			sess.status = sess.state.syncImage(op, false);
			break;
		case 6:
			sess.status = sess.state.syncImage(op, true);
			break;
		}
		sess.lockState = sess.state.device;
		return sess;
	}
	private DiskImageMount()
	{
		state = new DiskImageTransfer();
	}

	public final FatVolumeInfo getLayout()
	{
		return state.info;
	}
	
	// FLUSH CHANGES BACK TO IMAGE FILE
	final void unmount()
	{
		// DO WRITEBACK
		if (lockState.isReady()) {
			WaitDialog dlg = new WaitDialog(ClientWindow.getActiveFrame(), false, false);
     		dlg.setMessage("Unmounting...");
     		dlg.show();
     		long tm = System.currentTimeMillis();
			// primaryBuffer gets a new array the size of the in-memory FAT, filled from the
			// image's FAT blocks; secondaryBuffer keeps the in-memory array.
			primaryBuffer =new byte[state.volume.fat.length];
			secondaryBuffer = state.volume.fat;
			// Copies fatEnd / numFats blocks starting at block bootSectors; e.g. fatEnd 18 and
			// numFats 2 copy 9 blocks.
			copyBlocks(state.volume.bootSectors,state.volume.fatEnd / state.info.numFats, primaryBuffer);
			syncDirectory(0,state.operation.getPath());
     		System.out.println("After writeback dur: " + (System.currentTimeMillis() - tm));
     		dlg.dispose();
		}
		// CLOSE IMAGE DEVICE	
		if (state.currentFile != null) {
			try {
				state.currentFile.close();
			} catch (IOException e) {
			}
		}	// CLEAR PENDING DELETES
		deletePending();
		// Both fields are nulled after the reset, so unmount must run at most once per session.
		lockState.reset();			
		lockState = null;
		state = null;		
	}
	
	// COPY FAT BLOCKS FOR SAVING OR COMPARISIONS
	private void copyBlocks(int fatStart, int fatLen, byte[] dst)	
	{
		// Appends reservedSectors bytes of each block to dst back to back; any exception stops the
		// copy silently and leaves later bytes of dst unchanged.
		try {
			int count = 0;
			byte[] tmp;
			for (int i = fatStart; i < fatStart + fatLen; i++) {
				tmp = state.readBlock(i);
				System.arraycopy(tmp, 0, dst, count, state.info.reservedSectors);
				count += state.info.reservedSectors;				
			}
		}
		catch(Exception ex)
		{}		
	}
	
	
	public final int getFileId()
	{
		return state.operation.getFileId();
	}
	
	/**
	 * 0 on success, -2 for an unrecognised CD image or a -2 size, otherwise the result of the
	 * delegated image call.
	 */
	int status = 0;
	// GET REQUEST AND PREPARE DATA PACKETS
	public final void serveRead(PacketChannel channel, UsbRequestBuffer request)
	{
		// Reads len blocks from addr; e.g. addr 10, len 3 with 512-byte blocks appends 1536 bytes
		// from blocks 10 to 12, which sendChunks splits into packets.
		int addr = request.getAddress();
		int len = request.getLength();
		request.reset();		
		for (int i = 0; i < len; i++) 
		{			
			request.append(state.readBlock(i + addr), 0, getLayout().reservedSectors);
		}
		channel.sendChunks(request);
		request.reset();
	}

	// SEND DATA AFTER GOT DATA
	public final void serveWrite(PacketChannel ch, UsbRequestBuffer request)
	{
		if (!state.device.isWritable()) {
			ch.sendHeader(request);
			return;
		}
		int blk_addr = request.getAddress();
		int blk_len = request.getWritePos();
		for (int i = 0; i < blk_len; i++) {
			state.writeBlock(blk_addr + i, UsbRequestBuffer.getSharedBuffer(), i * getLayout().reservedSectors);
		}
		// The acknowledgement waits until write position plus offset times block size reaches the
		// request length; e.g. 512 + 1 * 512 = 1024 is short of 2048, so nothing is sent yet.
		if (request.getWritePos() + request.getOffset() * getLayout().reservedSectors < request.getLength())
			return;
		ch.sendHeader(request);
	}


	/* -----------------------WRITE BEFORE PACKET --------------------*/
	private int bufferLength = 0;
	private int bufferPos = 0;
	private byte[] buffer = new byte[1];
    public final void beginWrite(int blk_addr,int blk_len)
    {
    	firstBlock = blk_addr;
    	blockCount = blk_len;
    	bufferLength = blockCount * getLayout().reservedSectors;
		bufferPos = 0;
        if (buffer.length < bufferLength)
    		buffer = new byte[bufferLength + 10];
    }
    /**
     * Appends len bytes and writes every staged block once exactly bufferLength bytes have
     * arrived; e.g. two 512-byte blocks sent as 600 then 424 bytes are written on the second call.
     */
    public final void writeData(byte[] dat, int offs, int len)
    {   
    	System.arraycopy(dat, offs, buffer, bufferPos, len);
   		bufferPos += len;
    	
    	if (bufferPos == bufferLength) {
    		int addr = firstBlock;
    		int count = blockCount;
        	for (int i = 0; i < count; i++) {
            	state.writeBlock(addr + i, buffer, i * getLayout().reservedSectors);
        	}    		
    	}        
    }
    private int firstBlock,blockCount;
    /* ------------------------ SYNCRONIZE -------------------------  */
    private byte[] primaryBuffer,secondaryBuffer;

    private void selectBuffer(boolean primary)
    {
    	if (primary)
    		state.volume.fat = primaryBuffer;
    	else
            state.volume.fat = secondaryBuffer;
    }
    /**
     * Cluster 0 means the root, read as rootDirSectors blocks from rootDirStart; any other
     * directory follows its chain through getFatEntry until -1, reading sectorsPerCluster blocks
     * at each cluster's offset.
     */
    private void collectEntries(int dirstart,Vector out)
    {
    	Vector result = out;
    	DosDirectoryEntry entry = new DosDirectoryEntry();
    	FatVolumeInfo layout = state.info;
    	FatVolume volume = state.volume;
 		int next = -1;
		int next_size = 0;
		int dir_start = next_size;
		int dir_len = layout.sectorsPerCluster;
		// SETUP DIRECTORY INFORMATION
		if (dirstart == 0) {
			dir_start = volume.rootDirStart;
			dir_len = volume.rootDirSectors;
		}
		// ENUMERATE DIRECTORY ENTRIES
		int cval;
		for (int i = dirstart; i != next; i = volume.getFatEntry(i)) {
			if (dirstart != 0) 
				dir_start = volume.clusterOffset(i);			
			for (int b = 0; b < dir_len; b++) {
				byte[] buff = state.readBlock(b + dir_start);
				int offs = 0;
				// Each block is scanned in 32-byte entries until offs equals reservedSectors, so
				// the block length must be a multiple of 32.
				do {
					cval = entry.readEntry(buff, offs);
					offs += 32;
					if (cval == DosDirectoryEntry.statusFound) {
						if (DosDirectoryEntry.isActiveEntry(entry.shortName)) {
							result.add(entry);
							entry = new DosDirectoryEntry();
	                	}						
						entry.reset();
					}
				} while (offs != layout.reservedSectors);
			}
		}			
    }
    private void syncDirectory(int dirstart, String out_path) {    	
    	Vector cur_entries = new Vector();
    	Vector new_entries = new Vector();	    	
        // The first listing uses the in-memory FAT with the device marked active; the second uses
        // the FAT reread from the image with it inactive, and only the second is mirrored.
        lockState.setActive(true);
        selectBuffer(false);
        collectEntries(dirstart,new_entries);
        lockState.setActive(false);
        selectBuffer(true);
        collectEntries(dirstart,cur_entries);
        int n = cur_entries.size();
    	for (int i = 0; i < n; i++) {
    		DosDirectoryEntry cur_entry = (DosDirectoryEntry)cur_entries.get(i);	    		
    		if (!isPlainName(cur_entry.getName()))
    			continue;
    		// Attribute bit 0x10 marks a directory entry, as in FAT; a host file of that name is
    		// deleted before the folder is created.
    		if ((cur_entry.attributes & 0x10) != 0) {
    			final String child_dir = out_path + File.separator + cur_entry.getName();
    			File cdir = new File(child_dir);    			
				if (!cdir.isDirectory())
					cdir.delete();
				if (!cdir.exists())					
					cdir.mkdir();

				if (cur_entry.getName().equals(".") || cur_entry.getName().equals(".."))
					continue;
	            syncDirectory(cur_entry.getCluster(), child_dir);	    				    				
    		} else {
    			if (isStale(cur_entry,out_path)) 
    				extractFile(cur_entry,out_path);
    		}
    	}
	    // CHECK FOR NEW OR DELETED FILES
    	DosDirectoryEntry nextEntry;
    	boolean found;
    	n = new_entries.size();
        // Each first-listing name is matched against the second and the match removed, so it is
        // consumed once; unmatched names are queued for deletion. E.g. first {A, B}, second {A}
        // queues out_path/B.
        for (int i = 0; i < n; i++) {
        	nextEntry = (DosDirectoryEntry) new_entries.get(i);
	        if (isPlainName(nextEntry.getName())) {
	        	found = false;
	        	int max = cur_entries.size();
	        	for (int j = 0; j < max; j++) {
	        		DosDirectoryEntry entry = (DosDirectoryEntry)cur_entries.get(j);
	        		if (nextEntry.getName().equals(entry.getName())) {
	        			cur_entries.remove(j);
	        			found = true;
	        			break;
	        		}
	        	}
	        	if (!found) {
	        		String path1 = out_path + File.separator + nextEntry.getName();	        		        	    
		        	pendingDeletes.add(path1);	
	        	}
	        }	
        }
    }
    private Vector pendingDeletes = new Vector();
    /**
     * The device from open: checked for readiness, toggled active around the two listings, asked
     * per cluster by isStale, and reset at unmount.
     */
    private DeviceIo lockState;
    private void deletePending()
    {							
    	for (int i = 0; i < pendingDeletes.size(); i++) {
    		String filename = (String)pendingDeletes.get(i);
    		File file = new File(filename);
    		deleteRecursive(file);
    	}    	
    }
    private void deleteRecursive(File file) {
		if (file.exists() && file.isDirectory()) { 
			File[] comFiles = file.listFiles();
			
			for (int j = 0; j < comFiles.length; j++) {
			    if (comFiles[j].isDirectory()) {
			    	deleteRecursive(comFiles[j]);
			    } else {
			        comFiles[j].delete();
			    }
	        }
	    }
		file.delete();		
	}    
    // COPY CHANGED FILE TO HOST
    private void extractFile(DosDirectoryEntry entry, String out_path)
    {
        RandomAccessFile stream = null;
        try {
		FatVolumeInfo layout = state.info;
		FatVolume volume = state.volume;    	
		final String path = out_path + File.separator + entry.getName();
		File fnew = new File(path);
		// in place: the clusters the remote did not write are read from this same file
		stream = new RandomAccessFile(fnew, "rw");
		// Walks the chain until -1, writing reservedSectors bytes per block and trimming the last
		// piece; e.g. fileSize 1300 with 512-byte blocks writes 512, 512 and 276.
		int cluster = entry.getCluster();
		int fsize = entry.fileSize;
		int fptr = 0;
		int cpy_len = 0;
		while (cluster != -1) {
			byte numSectors = layout.sectorsPerCluster;
			int start = volume.clusterOffset(cluster);
			for (int i = 0; i < numSectors; i++) {
				
				byte[] data = state.readBlock(start + i);
				if (data == null)
					continue;
				cpy_len = layout.reservedSectors;
				if (fptr + cpy_len > fsize) {						
					cpy_len = fsize - fptr;

				}
				stream.write(data, 0, cpy_len);
			    fptr += cpy_len;							
				// On reaching fileSize the file is truncated to that size, cutting any longer old
				// content; a zero-size entry is truncated on its first block.
				if (fptr == fsize) {
					stream.setLength(fsize);
					stream.close();
					break;
				}
			}
			cluster = volume.getFatEntry(cluster);
		}    
        } catch (Exception ex)
        {
        	
        } finally {
        	if (stream != null) {
        		try {
        			stream.close();
        		} catch (IOException e) {
        		}
        	}
        }
    }    
	/* ----------------------------HELPERS ------------------------  */
    /* ENTRY NAME MUST NAME A SINGLE ITEM INSIDE ITS FOLDER */
    private static boolean isPlainName(String name)
    {
    	// Rejects null, empty, '.', '..' and names holding '/', '\' or the host separator, so the
    	// joined path is a direct child of out_path.
    	return name != null && name.length() > 0
    		&& !name.equals(".") && !name.equals("..")
    		&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
    		&& name.indexOf(File.separatorChar) < 0;
    }
    /* CHECK FOR DIFFERENCES */
    private boolean isStale(DosDirectoryEntry entry, String out_path)
    {
    	// check file state
		final String path = out_path + File.separator+entry.getName();
		FatVolume volume = state.volume;    	
		File fnew = new File(path);
		// Stale when the host path is missing, is a directory (removed here), differs in length,
		// has a modification time hasChanged flags, or any cluster in the chain is reported
		// available.
		if (!fnew.exists()) return true;
		if (fnew.isDirectory()) {
			deleteRecursive(new File(path));
			return true;
		}
		long fsize = fnew.length();
		if (fsize != entry.fileSize)
			return true;
    	// check changes timestamp
    	if (entry.hasChanged(fnew.lastModified()))
    		return true;

		// check each cluster in the chain
		int cluster = entry.getCluster();
		while (cluster != -1) {
		    if (lockState.isAvailable(cluster))
		        return true;	    					
		    cluster = volume.getFatEntry(cluster);
        }    			
		return false;    	
    }
}
