package app.audio.custom;

import com.ibm.media.codec.audio.gsm.JavaEncoder;

import javax.media.Format;
import javax.media.format.AudioFormat;

/**
 * a class define a customer encoder to  encode  raw data
 */
public final class CustomAudioEncoder extends JavaEncoder {
    /**
     * method to construct this class; called when instance of this class is initialed.
     * it define default output format of this encoder
     */
    public CustomAudioEncoder(){
        // Default output is the custom encoding at 8000 Hz, 8 bits, mono, the same encoding name
        // the packetizer takes as input.
        defaultOutputFormats = new AudioFormat[] { 
	  new AudioFormat(AudioConfig.encodingName, 8000, 8, 1), };
        PLUGIN_NAME = "Custom Audio Encoder";
    } //end final

    /**
     * method to define supported output format of this encoder regarding to input format
     */
    protected final Format [] getMatchingOutputFormats( Format in)
    {
	AudioFormat inFormat = (AudioFormat ) in;
	// Keeps the input's rate and channels; 264 bits is one 33-byte frame, the unit the packetizer
	// reads. A non-audio format throws ClassCastException.
	supportedOutputFormats
          = new AudioFormat[] {
		new AudioFormat( AudioConfig.encodingName, 
				 inFormat.getSampleRate(),
				 8, inFormat.getChannels(),-1,-1, 
				 264,-1,
                                 Format.byteArray)
            };
	return supportedOutputFormats;
    }
} //end CustomAudioEncodeclass
