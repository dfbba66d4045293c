package app.audio.custom;

import com.ibm.media.codec.audio.g723.NativeEncoder;
import com.ibm.media.codec.audio.gsm.JavaEncoder;
import com.ibm.media.codec.audio.rc.RCModule;
import com.sun.media.codec.audio.ulaw.Packetizer;
import com.sun.media.rtp.RTPSessionMgr;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Control;
import javax.media.Controller;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import jmapps.util.JMFUtils;
import jmapps.util.StateHelper;

/**
 * a class to send rtp audio
 */
public final class  RtpSender {

    private MediaLocator locator;
    private String destination;
    private int port;
    private int ttl;

    /** the processor for rtp sender, initiated as null*/
    private Processor processor=null;
    /** the rtp session manager for rtp sender, initiated as null*/
    private RTPSessionMgr sessionManager;
    /** the data source for rtp sender, initiated as null*/
    private DataSource dataOutput = null;

    static {
        // other RTP audio formats, constructed but not kept
        new AudioFormat("gsm/rtp", 8000, 8, 1);
        new AudioFormat("g723/rtp", 8000, 8, 1);
        new AudioFormat("mpegaudio/rtp", 44100, 16, 2);
        new AudioFormat("dvi/rtp", 8000, 8, 1);
    }

    /**  the audio format for rtp sender*/
    private static AudioFormat audioFormat = 
      new AudioFormat(AudioConfig.rtpEncodingName, 8000, 8, 1);

    /** the rtpformat for rtp sender*/
    private static Format rtpFormat = audioFormat;
    /** the payloadformat for rtp sender, initiated as null*/
    private static Format payloadFormat = null;

    /** the capture format for rtp sender*/
    private  AudioFormat captureFormat 
      = new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1);

    /** for local name of this rtp sender*/
    private String cname;

    /** the id appended to the local name*/
    private int userId;

    public RtpSender(){
	// codec instances, created but not kept
	new JavaEncoder();
	new RCModule();
	new JavaEncoder();
	new NativeEncoder();
	new Packetizer();
    }//end 

    /**
     * static method to the RTPmgr with payload
     */
    public static boolean registerPlugins(){
      AudioPacketizer packetizer;
      CustomAudioEncoder encoder;

      try {
	packetizer = new AudioPacketizer();
	encoder = new CustomAudioEncoder();
      }catch(Exception e){
        if(AudioConfig.debug) System.err.println("Cannot instantiate MyAudioPacketizer: " + e);
        return false;
      }
      try{
        // The packetizer and encoder are registered as CODECs so the processor can chain raw audio
        // through the custom encoding into its RTP form.
        PlugInManager.addPlugIn(packetizer.getClass().getName(),
                              packetizer.getSupportedInputFormats(),
                              packetizer.getSupportedOutputFormats(null),
                              PlugInManager.CODEC);
        PlugInManager.addPlugIn(encoder.getClass().getName(),
                              encoder.getSupportedInputFormats(),
                              encoder.getSupportedOutputFormats(null),
                              PlugInManager.CODEC);
     }catch(Exception e) {
          if(AudioConfig.debug) System.err.println("Cannot register MyAudioPacketizer: " + e);
        return false;
      }
      try{
        // commit only persists the registry; if it fails, the registrations still apply in this
        // process.
        PlugInManager.commit();
      }catch(IOException e) {
      }
      // The payload is the packetizer's first output, the RTP encoding. The RTPManager here is
      // local, and startTransmitter registers the payload again on the session it creates.
      payloadFormat = packetizer.getSupportedOutputFormats(null)[0];
      RTPManager sessionManager= RTPManager.newInstance();
      sessionManager.addFormat(payloadFormat,AudioConfig.payloadType);
      if(AudioConfig.debug) System.err.println("MediaSender Registered payload "+
                                         AudioConfig.payloadType + " as: " +
                                         payloadFormat);
      return true;
    }//end

    /**
     * method to configure this rtp sender.
     * it stores the destination, the port and the id.
     * @param destination String destination IP address
     * @param id int id used to derive the port and the local name
     */
    public final void configure(String destination,int id){
	this.destination = destination;
	// Same port formula as RtpReceiver: id 3 gives 9106. The id only becomes the CNAME suffix; the
	// RTP payload type always comes from AudioConfig.
	port = 9100 + (id << 1);
	ttl = 16;
	userId=id; 
	if (AudioConfig.debug)
	    System.out.println("Transmit to "+destination+":"+port);
    }//end

    /**
     * method to setup a processor
     */
     private synchronized String setupProcessor() {

	if(AudioConfig.debug) System.out.println("Create Processor...");

	// Returns initProcessor's or startTransmitter's message on failure, or null once the
	// transmitter has been started.
	String result = initProcessor();
	if (result != null) {
	    return result;
	}
	Control[] controls = processor.getControls();
	processor.getControlPanelComponent();
	System.out.println(controls);
	if (AudioConfig.debug) System.out.println("Create Transmitter...");
	return startTransmitter();
    }


    /** the talk state for this rtp sender, initiated as 0*/
    private int talkState=0;

    public final int getTalkState(){
      return talkState;
    } //end final method

    public final void setTalkState(int state){
      talkState=state;
    } //end final

    /**
     * toggle between pause or transmit based on current request
     * @return boolean the current transmitting state
     */
    public final boolean togglePause() {
        // Starts unless the processor is already Started; the return value is the new transmitting
        // state. With no processor (no microphone, or its setup failed) nothing transmits.
        if (processor == null)
            return false;
        boolean transmit=(processor.getState()!=Controller.Started);
	if (transmit) {
            if (AudioConfig.debug)
                System.out.println("Begin Transmit...");
	    processor.start();
	    return true;
	}
        if (AudioConfig.debug)
            System.out.println("Pause Transmit...");
	processor.stop();
        return false;
    }

    /**
     *  method tp init the processors 
     *  getting the appropriate controls
     */
    private String initProcessor(){
        // Returns null on success, or a message saying which step failed.
        if (locator == null) {
            return "Locator is null";
	}

        DataSource ds;
        try {
	  ds = Manager.createDataSource(locator);
	} catch (Exception e) {
	  return "Couldn't create DataSource";
	}

        // Try to create a processor to handle the input media locator
        try {
	  processor = Manager.createProcessor(ds);
	} catch (NoProcessorException npe) {
	  return "Couldn't create processor";
	} catch (IOException ioe) {
	  return "IOException creating processor";
	}

        // Track formats and the content descriptor are set after configure and before realize, the
        // state in which JMF allows changing them.
        StateHelper sh = new StateHelper(processor);
        sh.configure( );

	// Get the tracks from the processor
        TrackControl [] tracks = processor.getTrackControls();
        // Do we have atleast one track?
        if (tracks == null || tracks.length < 1) {
	  return "Couldn't find tracks in processor";
	}

        // Set the output content descriptor to RAW_RTP
        // This will limit the supported formats reported from
        // Track.getSupportedFormats to only valid RTP formats.
        ContentDescriptor cd 
	  = new ContentDescriptor(ContentDescriptor.RAW_RTP);
        processor.setContentDescriptor( cd );
        Format supported[];
        Format chosen;
        boolean atLeastOneTrack = false;
	// Program the tracks.

        for (int i = 0; i < tracks.length; i++) {
	    if (tracks[i].isEnabled()) {
		supported = tracks[i].getSupportedFormats();
		if (supported.length > 0) {
		    // Assume it's the first one for now
		    chosen = supported[0];
		    // Look though them all to see if what we want is there
		    for (int j = 0; j < supported.length; j++) {
				// Every enabled track with any supported format is set to rtpFormat whether or not
				// a match was found; chosen is only logged.
				if (supported[j].matches( rtpFormat)) {
			    chosen = supported[j];
			    break; // come out of inner loop
			}
		    }
		    tracks[i].setFormat(rtpFormat);
		    if(AudioConfig.debug) System.err.println(
                        "  The track is set to transmit as:");
		    if(AudioConfig.debug) System.err.println("    " + chosen);
		    atLeastOneTrack = true;
		}
	    }
	}
        if (!atLeastOneTrack) {
            return "Couldn't set any of the tracks to a valid RTP format";
	}


        // Realize the processor.  This will internally create a flow
        sh.realize();
        // The data output exists only after realize; startTransmitter sends it.
        dataOutput = processor.getDataOutput();
        return null;
    }
    /** thr sendstream for rtp sender*/
    private SendStream sendStream=null;
    /**
     * method to start the transmiter.
     * @return String null, or a message when no session or send stream could be made
     */
    private String startTransmitter(){
	// Opens a session to destination:port with the ttl from configure.
	sessionManager 
	  = JMFUtils.createSessionManager(destination,port,ttl,null);
	if (sessionManager == null)
	    return "Couldn't create the RTP session";

        // CNAME is the generated name plus "_" and the id, e.g. a "_3" suffix for id 3;
        // RtpReceiver matches leaving participants by CNAME, ignoring case.
        cname=sessionManager.generateCNAME()+"_"+userId;
        System.out.println("My name is "+cname);

	sessionManager.addFormat(payloadFormat,AudioConfig.payloadType);
	try{
            sendStream=sessionManager.createSendStream(dataOutput,0);
            SourceDescription desclist[] =new SourceDescription[1];
            // Type 1 is the RTCP SDES CNAME item.
            desclist[0]=new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,cname,1,false);
            sendStream.setSourceDescription(desclist);
            sendStream.start();
        }catch (UnsupportedFormatException e) {
            return "Couldn't create send stream: unsupported format";
        } catch (IOException e) {
            return "IOException creating send stream";
        }

        return null;
    }

    /**
     * Get my name
     */
    public final String getCname(){
      return cname;
    }
    /**
     * method tp start transmit the microphone.
     * it try to get the microphone, locate it.
     */
    public final boolean transmitMicrophone(){
	if (AudioConfig.debug) System.out.println("Transmit Microphone ");
	Vector deviceList = CaptureDeviceManager.getDeviceList(captureFormat);
	CaptureDeviceInfo di=null;
        Enumeration devices = deviceList.elements();

        if (AudioConfig.debug) System.out.println("Total "+deviceList.size()
	  +" devices");
	// Skips null entries and stops at the first device; with no devices, di stays null and false
	// is returned.
	while (devices.hasMoreElements() && 
	       (di = (CaptureDeviceInfo)devices.nextElement()) == null)
	  ; // stop at the first non-null device

    	locator = di == null ? null : di.getLocator();
        if(locator==null) return false;

        // false is returned when processor or transmitter setup reports an error.
	return setupProcessor() == null;

    }//end final
} //end class
