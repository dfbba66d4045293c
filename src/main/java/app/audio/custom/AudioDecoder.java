package app.audio.custom;

import com.ibm.media.codec.audio.gsm.JavaDecoder;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import unnamed.PacketCodec;

/**
 * a customizable decoder fot custom audio
 */
public final class AudioDecoder extends JavaDecoder {
    /**
     * method to construct this class; called when instance of this class is initialed.
     * it define default output format and input format of this decoder
     */
    public AudioDecoder(){
       // Takes both the RTP and the plain encoding names and outputs linear 8-bit mono at 8000 Hz.
       supportedInputFormats  = new AudioFormat[]
          {
              new AudioFormat(AudioConfig.rtpEncodingName, 8000 , 8, 1),
              new AudioFormat(AudioConfig.encodingName, 8000 , 8, 1)
          };
       defaultOutputFormats =new AudioFormat[] {
          new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1)
       };       
       PLUGIN_NAME="Custom Audio Decoder";
       codec=new PacketCodec();
       initialized=false;
    } //end final
    
    /**
     * method to process this decoder
     * @param inputBuffer Buffer input buffer
     * @param outputBuffer Buffer output buffer
     * @return int how to handle the function
     */
    public final int process(Buffer inputBuffer, Buffer outputBuffer){

      if(!checkInputBuffer(inputBuffer)){
	return BUFFER_PROCESSED_FAILED;
      } //end if
      if(isEOM(inputBuffer)){
        propagateEOM(outputBuffer);
        return BUFFER_PROCESSED_OK;
      } //end if
      // Each 48-byte chunk decodes to 33 bytes in tempBuffer, which the superclass decode then
      // turns into PCM. A 96-byte packet gives 2 chunks and 66 bytes; bytes past the last whole
      // chunk are dropped.
      int input_length=inputBuffer.getLength();
      int chunk_size=48;
      int output_chunk_size=33;
      int number_of_chunks=input_length/chunk_size;  
      
      int requiredOutputLength=number_of_chunks*output_chunk_size;
      int outputLength=calculateOutputSize(requiredOutputLength);
      
      byte[] in_data=(byte[])inputBuffer.getData();
      byte[] output_data=validateByteArraySize(
					outputBuffer,outputLength);

      byte[] tempBuffer=new byte[input_length];
      for(int i=0;i<number_of_chunks;i++){
        int inOffset=inputBuffer.getOffset()+i*chunk_size;
        int outOffset=i*output_chunk_size;
        byte[] in=in_data;
        byte[] out=tempBuffer;
        if(inOffset!=0){
	  in=new byte[in_data.length-inOffset+10];
          System.arraycopy(in_data, inOffset, in, 0, chunk_size);
        } //end if
        if(outOffset!=0){
	  out=new byte[tempBuffer.length-outOffset+10];
        } //end if
        // Initialized once from this class's own static codecConfig, which is separate from the
        // packetizer's and is set through this class's setCodecConfig.
        if(!initialized){
	  codec.configure(1,codecConfig,2,null);
          initialized=true;
        } //end if
        int len=codec.decode(in, chunk_size, out);
        if(outOffset!=0){
	  System.arraycopy(out,0, tempBuffer,outOffset,len);
        } //end if
	}//end for
      decode(tempBuffer,0,output_data,0,requiredOutputLength);
      updateOutput(outputBuffer,outputFormat,outputLength,0);
      return BUFFER_PROCESSED_OK;
   }//end processor
    
    

    /** the custom codec, initialized as null*/
    private PacketCodec  codec;

    /** indicate if it's initialized*/
    private boolean initialized=false;
    /**the array to store the codec configuration data*/
    private static byte[] codecConfig=new byte[32]; 

    /**
     * method to set the codec configuration data
     * @param config byte[] the data could be used to config the codec
    */
    public static void setCodecConfig(byte[] config){
	// A config longer than 32 bytes throws ArrayIndexOutOfBoundsException, and null throws
	// NullPointerException. Set it before the first decode.
	System.arraycopy(config,0,codecConfig,0,config.length);
    }//end final
} //end class
