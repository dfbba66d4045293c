package app.audio.custom;

import com.ibm.media.codec.audio.gsm.Packetizer;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import unnamed.PacketCodec;

/**
 *a packetilzer for  this  custom audio
 */
public final class AudioPacketizer extends Packetizer {
    /**
     * method to construct this class; called when instance of this class is initialed.
     * it define default output format and input format of this packetlizer
     */
    public AudioPacketizer() {
        // Input is the custom encoding in 264-bit (33-byte) frames at 8000 Hz, mono; the output
        // carries the RTP encoding name in the 384-bit (48-byte) frames it sends, 50 a second, from
        // which JMF times the packets and counts their RTP timestamps.
        supportedInputFormats = new AudioFormat[] { 
	  new AudioFormat(AudioConfig.encodingName, 
                          8000, Format.NOT_SPECIFIED, 1, 
                          Format.NOT_SPECIFIED, Format. NOT_SPECIFIED, 
                          264, Format.NOT_SPECIFIED, 
                          Format.byteArray)  };
        defaultOutputFormats = new AudioFormat[] { 
	  new AudioFormat(AudioConfig.rtpEncodingName, 8000, 
                          Format.NOT_SPECIFIED, 1, Format.NOT_SPECIFIED, 
                          Format.NOT_SPECIFIED, 384, 
                          50, Format.byteArray)   };
        PLUGIN_NAME = "Custom Audio Packetizer";
          
        // Holds the encoded frames of one packet: up to 21 frames of 48 bytes (1008 bytes), so
        // packetSize / 33 must stay at or below 21.
        tempBuffer = new byte[1024];

        codec = new PacketCodec();
        initialized = false;
    }
    
    /**
     * method to get supported output format for a format
     * @param in Format a format for query
     * @return Format[] supported output formats
     */
    protected final Format[] getMatchingOutputFormats( Format in) {


        supportedOutputFormats = new AudioFormat[] {
            new AudioFormat(AudioConfig.rtpEncodingName, 
                            8000, Format.NOT_SPECIFIED, 1,
                            Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, 
                            384, 50,
                            Format.byteArray) };
        return supportedOutputFormats;
    }
    
    /**
     * method to process this packetilzer
     * @param inputBuffer Buffer input buffer
     * @param outputBuffer Buffer output buffer
     * @return int how to handle the fucction
     */
    public final synchronized int process( Buffer inputBuffer, Buffer outputBuffer) {
      // Each 33-byte input frame encodes to 48 bytes, and packetSize counts input bytes:
      // packetSize 330 gives 10 frames and a 480-byte packet. history holds encoded bytes from
      // earlier calls, counted in 48-byte frames.
      int inputLength = inputBuffer.getLength();
      int outputFrames = packetSize / 33;
      int inputFrames = inputLength / 33;
      int outputLength = outputFrames * 48;
      int historyInFrames = historyLength / 48;
      byte[] origData = (byte[])inputBuffer.getData();
      // ensure backing array is of size outputLength
      byte[] packetData = validateByteArraySize(outputBuffer, 
						outputLength);
      //check to see if there is enough data to fill up an rtp packet
      if (inputFrames + historyInFrames >= outputFrames) {
	// History goes first and only enough new frames are encoded to fill the packet. The input is
	// then advanced past what was used, and INPUT_BUFFER_NOT_CONSUMED makes the same buffer come
	// back with the rest.
	int amountFromHistory = Math.min(historyLength, outputLength);
	// copy stuff from the history buffer first
	System.arraycopy(history, 0, packetData, 0, amountFromHistory);
	// encode remaining output frames
	int frames = outputFrames - historyInFrames;
	int encodedChunkSize = encodeFrames(origData, 
					    inputBuffer.getOffset(), 
					    tempBuffer, 0, frames * 33);
	System.arraycopy(tempBuffer, 0, packetData, historyLength,
			 encodedChunkSize);
	historyLength -= amountFromHistory;
	inputBuffer.setOffset( inputBuffer.getOffset() + (frames * 33) );
	inputBuffer.setLength( inputLength - (frames * 33) );
	updateOutput(outputBuffer, outputFormat, outputLength, 0);
	return INPUT_BUFFER_NOT_CONSUMED;
      } //end if
      else {
	// not enough frames for a packets
	if (inputBuffer.isEOM()) {
	  // this is last packet, take what we got & return
	  // first copy the partial packet at the begining
	  System.arraycopy(history, 0, packetData, 0, historyLength);
	  // At end of media, history plus all remaining input go out as one short packet, and history
	  // is emptied.
	  int encodedChunkSize = encodeFrames(origData,
					      inputBuffer.getOffset(),
					      tempBuffer, 0, inputLength);
	  System.arraycopy(tempBuffer, 0, packetData, historyLength, 
			   encodedChunkSize);
	  updateOutput(outputBuffer, outputFormat, 
		       historyLength + encodedChunkSize, 0);
	  historyLength = 0;
	  return BUFFER_PROCESSED_OK;
	} //end if 
	else {
	  // need more frames to complete the output
	  // store what we got into the history buffer
	  int encodedChunkSize = encodeFrames(origData, 
					      inputBuffer.getOffset(), 
					      history, historyLength, 
					      inputLength);
	  // The input is fully consumed into history and no packet is produced yet. Bytes past the
	  // last whole 33-byte frame are dropped.
	  historyLength += encodedChunkSize;
	  return OUTPUT_BUFFER_NOT_FILLED;
	} //end else
      } //end else
   }//end final
    
  /**
   * method to set packet size
   * @param max int  desired maximum packet size
   */
    public final synchronized void setPacketSize(int max) {
      // sample_count is the PCM samples per packet at 160 per frame: 330 bytes gives 10 frames,
      // 1600 samples. History is twice packetSize and grows only when twice packetSize exceeds
      // it, keeping the stored bytes.
      packetSize = max;
      // may require fixed framesize
      sample_count = (packetSize / 33) * 160;
      if (history == null) {
	  history = new byte[packetSize << 1];
      } else {
	  if ((packetSize << 1) > history.length) {
	      byte[] newhist = new byte[packetSize << 1];
	      System.arraycopy(history, 0, newhist, 0, historyLength);
	      history = newhist;
	  }
      }
    }  //end final

    /**
     * method to encode a audio frame
     * @param inputBuffer byte[] input buffer
     * @param inOffset  int offset in the input buffer
     * @param outputBuffer byte[] output buffer
     * @param outOffset int offset in the output buffer
     * @param inputLength int length for buffer
     * @return int the length of output buffer
     */
    private int encodeFrames(byte[] inputBuffer, int inOffset, 
			     byte[] outputBuffer, int outOffset, 
			     int inputLength) {

      // Encodes whole 33-byte frames into 48-byte ones; a trailing partial frame is ignored, and
      // the return value counts only whole frames. Frames at offset 0 use the caller's arrays
      // directly; other frames pass through scratch copies.
      int inChunkSize = 33;
      int outChunkSize = 48;
      int frameCount = inputLength / inChunkSize;
      for (int i = 0; i < frameCount; i++) {
	int frameInOffset = i * inChunkSize + inOffset;
	int frameOutOffset = i * outChunkSize + outOffset;
	byte[] in_data = inputBuffer;
	byte[] out_data = outputBuffer;
	if (frameInOffset != 0) {
	  in_data = new byte[inputBuffer.length - frameInOffset + 10];
	  System.arraycopy(inputBuffer, frameInOffset, in_data, 0, inChunkSize);
	} //end if
	if (frameOutOffset != 0) {
	  out_data = new byte[outputBuffer.length - frameOutOffset + 10];
	} //end if
	// The codec is set up once with the shared static codecConfig, so a later setCodecConfig does
	// not reach a codec already initialized.
	if (!initialized) {
	  codec.configure(1, codecConfig, 2, null);
	  initialized = true;
	} //end if
	//encodes one frame of data.
	int len = codec.encode(in_data, 33, out_data);
	if (frameOutOffset != 0) {
	  System.arraycopy(out_data,0, outputBuffer,frameOutOffset,len);
	} //end if
      } //end for
      return (inputLength / inChunkSize) * outChunkSize;
    } //end final

    /** indicate if encoder is initialized, initialzied as false*/
    private boolean initialized = false ;
    /**  the codec for this packetlizer, initiated as null*/
    private PacketCodec codec;

    /** the temp buffer for this packetlizer, initiated as null*/
    private byte[] tempBuffer = null;

    /** the array storing the codec configuration data*/
    private static byte[]codecConfig=new byte[32];
    /**
    * method to set the codec configuration data
    * @param config byte[] the codec configuration data
    */
    public static void setCodecConfig(byte[] config) {
       // Copies into the shared 32-byte array. A longer config throws
       // ArrayIndexOutOfBoundsException, and null throws NullPointerException. Set it before the
       // first encode.
       System.arraycopy(config,0,codecConfig,0,config.length); 
    } //end method
}  //end class
