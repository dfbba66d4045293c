/*
 * Reads framed packets from a BlockSource and hands each block request to the first registered
 * BlockRequestListener whose getFileId equals the packet's file id, replying over the same source.
 * Each packet opens with four id bytes and an int length. Type 1 asks for blocks and calls
 * serveRead, whose data leaves through sendChunks; type 2 carries write data gathered in the
 * shared packet until complete, then calls serveWrite, which answers through sendHeader. The
 * notify methods route headers parsed elsewhere the same way.
 */
package unnamed;

import javax.swing.event.EventListenerList;

public final class PacketChannel {
	/**
	 * Must be assigned before any packet is read or sent; the constructor leaves it unset.
	 */
	BlockSource source;
    /**
     * EventListenerList stores class and listener in alternating slots, which is why the dispatch
     * loops step by two.
     */
    private EventListenerList listeners = new EventListenerList();
	/* STOP PUMP */
    boolean stopped = false;

    /* BUFFER FOR READ */ 
    byte[] buffer = new byte[2048];
    UsbRequestBuffer packet ;
    // DISPLAY PROGRESS ON DIALOG
    MountDialog progress;    
    // cached listener class, resolved by name on first use
    private static Class listenerClass;
    public PacketChannel(){
		stopped = false;
    	 packet = new UsbRequestBuffer();
    }
    /** Adds a listener of the specified type
     * 
     * @param l the listener to add
     */
    public final void addListener(BlockRequestListener l)
    {
    	// The listener class is resolved by name once and cached; if it cannot be loaded,
    	// NoClassDefFoundError is thrown.
    	listeners.add(listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass, l);
    }

    /** Removes a listener of a specified type.
     * 
     * @param l the listener to remove
     */
    public final void removeListener(BlockRequestListener l)
    {
    	listeners.remove(listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass, l);
    }


    protected final int readPacket()
	{
        source.read(buffer, 4);
        int typecode =  buffer[0] & 0xFF;
		fileId   =  buffer[1] & 0xFF;
		channelId   =  buffer[2] & 0xFF;
		subId   =  buffer[3] & 0xFF;        		
		int packet_ln = source.readInt();									   
		packet.setType(typecode);
		PacketChannel channel; int addr; int len; int total; Object[] ls; int i;
		switch(typecode) {
            default:
            // skip the payload of unknown packets
            source.read(buffer, packet_ln);
			break;
            // GETTING THE DATA COMMAND
            case 2:
            channel = this;
            // The payload excludes the three header ints of address, length and offset; e.g.
            // packet_ln 524 leaves 512 data bytes.
            packet_ln -= 12; 
            // READ TRANSFER HEADER
			addr = channel.source.readInt();			                    
            len = channel.source.readInt();
            total = channel.source.readInt();
			channel.packet.setAddress(addr);
            channel.packet.setLength(len);
            channel.packet.setOffset(total);
            // A payload larger than the 2048-byte read buffer ends the process.
            if (packet_ln > channel.buffer.length) {
                System.exit(1);
            }
            channel.source.read(channel.buffer, packet_ln);
			channel.packet.append(channel.buffer,0,packet_ln);  // DISPLAY PROGRESS ON PANEL                        
            if (channel.progress != null)
				channel.progress.onBytesRead(packet_ln); 
			
   			 
			// A write completes when this piece's offset plus its size reaches the total; e.g.
			// 2048 bytes sent as two 1024-byte pieces complete on the piece at offset 1024.
			if (packet_ln + total == len)
			{
				 
				ls = channel.listeners.getListenerList();
				i = 0;
				for (; i < ls.length; i += 2)
				{
					 
					// Only the first matching listener is served, and the packet buffer is reset
					// even when none matches.
					if (ls[i] == (listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass) &&
                        (((BlockRequestListener)ls[i + 1]).getFileId() == fileId)) {
						 
						((BlockRequestListener) ls[i + 1]).serveWrite(channel, channel.packet);	                        
						break;				
					}					
				} 
                // Reset transfer buffer to receive next packet
                channel.packet.reset();			
				return 0;
			}    
            // An incomplete write keeps its bytes in packet so the next piece appends to them.
            break;
			
			// INTERPRET GETINFO COMMAND
            case 1:			
			channel = this;			          
			// READ TRANSFER HEADER
			addr = channel.source.readInt();
            len = channel.source.readInt();
			channel.packet.setAddress(addr);
            channel.packet.setLength(len);
            if (channel.progress != null)
				channel.progress.onBytesRead(len); 
			ls = channel.listeners.getListenerList();
			i = 0;
			for (; i < ls.length; i += 2)
			{
				 
				if (ls[i] == (listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass) &&  
                        (((BlockRequestListener)ls[i + 1]).getFileId() == fileId)) {
					((BlockRequestListener)ls[i + 1]).serveRead(channel, channel.packet);	                        
					break;
				}				
			} 
			break;
        }     
        return 0;
	}
    /**
     * Splits the request's written byte count into 950-byte pieces, each sent behind a 6-byte
     * header copied from the PacketHeader stored by the last notify call, with byte 1 set to 2.
     * Bytes come from UsbRequestBuffer's shared buffer; e.g. 2000 bytes go out as 950, 950 and
     * 100.
     */
    public final int sendChunks(UsbRequestBuffer q)
    {
    	int dataLen = q.getWritePos();
    	int blocks = dataLen / 950;
        if (dataLen  % 950 > 0)
            blocks++;
        // READ AND SEND BLOCKS
        PacketChannel channel = this;
        for (int i = 0; i < blocks; i++) {
            int pos = 0;
            int realLen = (i + 1) * 950;
            if (realLen > dataLen)
                realLen = (dataLen - (i * 950));
        	else
                realLen = 950;
			channel.buffer[0] = channel.header.typeCode;
			channel.buffer[1] = 2;
       		channel.buffer[2] = channel.header.status;
            channel.buffer[3] = channel.header.reserved;
            channel.buffer[4] = channel.header.fileIdHigh;
            channel.buffer[5] = channel.header.fileIdLow;
	        System.arraycopy(UsbRequestBuffer.getSharedBuffer(),i * 950,channel.buffer,6,realLen);
            // SEND TRANSFER HEADER FOLLOWED BY DATA
            channel.source.write(channel.buffer, realLen + 6);			
        }
        return 0;
    }
    private int fileId,channelId,subId;
    /**
     * Builds a 16-byte acknowledgement: type 2, the three ids of the last packet, the value 8,
     * then the request's address and length.
     */
    public final int sendHeader(UsbRequestBuffer q)
    {

        buffer[0] = 2;
        buffer[1] = (byte)fileId; buffer[2] = (byte)channelId; buffer[3] = (byte)subId;
        /* send transfer status */
        ByteUtil.putInt(buffer, 4, 8);
        ByteUtil.putInt(buffer, 8, q.getAddress());
        ByteUtil.putInt(buffer, 12, q.getLength());							
        source.write(buffer, 16);							
        return 16;
    }    


   
    /**
     * Set by each notify method and read by sendChunks for its packet headers.
     */
    private PacketHeader header;
    // NOTIFY GETINFO REQUEST
    protected final void notifyReadRequest(PacketHeader h,int offs,int len)
    {
		header = h;
		fileId = header.getFileId();
		packet.setAddress(offs);
		packet.setLength(len);
		if (progress != null)
			progress.onBytesRead(len);
		Object[] ls;
		 
		int i;
        ls = listeners.getListenerList();

        for (i = 0; i < ls.length; i += 2)
		{			
			if ((ls[i] == (listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass))&&
				 ((BlockRequestListener)ls[i+1]).getFileId()==fileId){
				((BlockRequestListener)ls[i+1]).serveRead(this, packet);		
				return;
			}
		}
    }
    // NOTIFY ON DATA WRITE BEFOREHAND
    final void notifyWriteRequest(PacketHeader h,int offs,int len)
    {
        this.header = h;
		fileId = header.getFileId();
		packet.setAddress(offs);
		packet.setLength(len);
		 
		int i;
		Object[] ls;
        ls = listeners.getListenerList();
        for (i = 0; i < ls.length; i += 2)
		{			
			if ((ls[i] == (listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass))&&
						((BlockRequestListener) ls[i + 1]).getFileId() == fileId) {
					((BlockRequestListener) ls[i + 1]).beginWrite(offs, len);
					return;
				}
			} 
    }    

    /**
     * The listener reads len bytes from data starting at index 6, just past the header.
     */
    final void notifyData(PacketHeader h, byte[] data,int offs, int len)
    {   
		header = h;
		fileId = header.getFileId();           
		Object[] ls;
		 
		int i;
        ls = listeners.getListenerList();
        for (i = 0; i < ls.length; i += 2)
		{			
			if ((ls[i] == (listenerClass == null ? (listenerClass = classForName("unnamed.BlockRequestListener")) : listenerClass))&&
					((BlockRequestListener) ls[i + 1]).getFileId() == fileId) {
				((BlockRequestListener) ls[i + 1]).writeData(data,6 /*HEADER SIZE*/, len );						
				return;
			}
		} 
    }
    /**
     * Reads packets one after another until stopped becomes true, yielding between them.
     */
    public final void pumpUntilStopped()
	{
		while(stopped==false)
		{
			this.readPacket();
			
			Thread.yield();
		}
	}

    private static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
