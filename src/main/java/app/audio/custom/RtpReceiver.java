package app.audio.custom;

import com.sun.media.rtp.RTPSessionMgr;

import java.awt.Component;
import java.awt.Label;
import java.net.InetAddress;
import java.util.HashMap;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.Player;
import javax.media.PlugInManager;
import javax.media.control.BufferControl;
import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.event.TimeoutEvent;
import javax.swing.JPanel;

import unnamed.KvmManager;

public final class RtpReceiver
    implements ControllerListener, ReceiveStreamListener {

    private String remoteAddress;
    private int remotePort;
    private int ttl;
    private RTPSessionMgr sessionManager;
    private HashMap players = new HashMap();
    private KvmManager listener=null;
    private int userId;

    private static Format payloadFormat = null;

    /**
     * payloadFormat stays null until this succeeds, and startReceiving passes it to addFormat, so
     * call this first. Returns false if the decoder cannot be built or registered.
     */
    public static boolean registerDepacketizer() {

	AudioDecoder decoder=null;
        // Instantiate the depacketizer.
        try {
	    decoder=new AudioDecoder();
	}
	catch (Exception e) {
            if(AudioConfig.debug) System.err.println
                ("Cannot instantiate MyAudioDepacketizer: " + e);
            return false;
	}
        // Register the depacketizer with the plugin manager.
	try{       
	  // Registers the decoder as a CODEC under its class name, with its input formats and its
	  // outputs for any input.
	  PlugInManager.addPlugIn(decoder.getClass().getName(),
				  decoder.getSupportedInputFormats(),
				  decoder.getSupportedOutputFormats(null),
				  PlugInManager.CODEC);
	} 
	catch(Exception e) {
	  if(AudioConfig.debug) System.err.println("Cannot register MyAudioDepacketizer: " + e);
	  return false;
	}

        // Get the payload format that this depacketizer will use.
        payloadFormat = decoder.getSupportedInputFormats()[0];
        
        // payloadFormat is now the decoder's first input format, the RTP encoding at 8000 Hz,
        // mono.
        if (AudioConfig.debug) {
            System.err.println("Media Receiver Registered payload " +
                    AudioConfig.payloadType + 
                    " as: " + payloadFormat);
        }
        return true;
    }    

    /**
     * set the receiver address and port
     * @param destination String IP address of source
     * @param id int id used to derive the port
     */
    public final void configure(String destination,int id){
	remoteAddress = destination;
	// 9100 plus twice the id keeps every port even, leaving the odd port above free for RTCP; id 3
	// gives 9106. RtpSender uses the same formula, so equal ids meet.
	remotePort = 9100 + (id << 1);
	// The ttl only takes effect for a multicast address.
	ttl = 16;
	userId=id;
	if (AudioConfig.debug)
	  System.out.println("Listen from "+destination+":"+remotePort);
    }//end

    
    /**
     * start the RTP Receive
     */
    public final boolean startReceiving(){
	try {
	    if(AudioConfig.debug)System.out.println("Initilizing for receive...");
	    sessionManager =(RTPSessionMgr)RTPSessionMgr.newInstance();
	
	    // Register the payload format with the session manager
	    sessionManager.addFormat(payloadFormat, AudioConfig.payloadType);

	    // The format and listener are set before initialize, so streams that appear as soon as the
	    // session opens are already mapped and reported.
	    sessionManager.addReceiveStreamListener(this);
	    SessionAddress localAddr = null;
	    SessionAddress destAddr = null;	    
	    InetAddress ipAddr = InetAddress.getByName(remoteAddress);
	    // For multicast, both ends are the group itself; for unicast, the local host binds the
	    // same port the remote side is reached on.
	    if (ipAddr.isMulticastAddress()) {
		// local and remote address pairs are identical:
		localAddr = new SessionAddress( ipAddr, remotePort, ttl);
		destAddr = new SessionAddress( ipAddr, remotePort, ttl);
	    } else {
		localAddr = new SessionAddress( InetAddress.getLocalHost(),
						remotePort);
		destAddr = new SessionAddress( ipAddr,
					       remotePort);
	    }

	    sessionManager.initialize( localAddr);

	    BufferControl bc = (BufferControl)sessionManager.getControl("javax.media.control.BufferControl");
	    // addTarget runs only when a BufferControl is present; true is returned either way.
	    if (bc != null)
		sessionManager.addTarget( destAddr);
	    return true;

	}  catch(Exception e){
	    // Any failure, such as an unknown host or a failed initialize, returns false.
	    if (AudioConfig.debug)
	    System.err.println("Cannot create the RTP Session: " + e.getMessage());
	    return false;
	 }
    }

    private int talkState = 0;

    /**
     * start to play or stop
     * @param start boolean state for need to play or not
     */
    public final boolean setPlaying(boolean start) {
        // Only the first value of the map is started or stopped, and HashMap order is not defined,
        // so with several streams which one is affected is arbitrary. Returns true only after a
        // start; a stop, or no player, gives false.
        Object entries[] = players.values().toArray();
        if ((entries == null) || (entries.length == 0)) {
            return false;
        }

	Player player = null;
        PlayerEntry pe = (PlayerEntry)entries[0];
        if (pe != null) {
	  player = pe.player;
	  
	}
	if (player == null){
	   return false;
	}
        if (start) {
	    player.start();
	    return true;
	}
	else {
	  player.stop();
	  return false;
	}
    }


    public final int getTalkState(){
        return talkState;
    }
    


    public final void setTalkState(int state){
        talkState=state;
    }

    /**
     * Set a KvmManager as a listener
     * @param kvmManager the KvmManager should be a listener
     */
    public final void setListener(KvmManager kvmManager){
	listener=kvmManager;
    }

    private void printPlayerCount() {
        if (AudioConfig.debug) {        
            System.out.println("Number of players:" + players.size());
	}
    }

    /**
     * A payload change is ignored. A new stream gets a realized player keyed by its ReceiveStream.
     * TimeoutEvent and ByeEvent close by stream, except a ByeEvent whose participant is leaving,
     * which closes by CNAME.
     */
    public final void update(ReceiveStreamEvent event) {
        ReceiveStream stream = null;
        Participant participant = null;       
	if (event instanceof RemotePayloadChangeEvent) {
            if (AudioConfig.debug) {
                System.err.println("  - Received an RTP PayloadChangeEvent.");
		System.err.println(
                    "Sorry, cannot handle payload change.");
	    }
            return;
        }
        else if (event instanceof NewReceiveStreamEvent) {
	    if(AudioConfig.debug) System.out.println("New receive stream"+event);
            ((NewReceiveStreamEvent)event).getParticipant();
	    
            // Label used when the stream has no participant.
            String cname = "Media Over the Net";
            ReceiveStream newStream = null;
            Participant newParticipant = null;
	   
	    Player player=null;
            try {
                newStream = ((NewReceiveStreamEvent)event).getReceiveStream();
                DataSource ds = newStream.getDataSource();
                newParticipant = newStream.getParticipant();
                if (newParticipant != null) cname = newParticipant.getCNAME();

                // If the player cannot be created, player stays null, so the stream gets no entry
                // and the listener gets no join notice.
                player = Manager.createRealizedPlayer(ds);
	      if (AudioConfig.debug)	System.out.println("Participant:"+newParticipant+ds+newStream);
	      if (AudioConfig.debug)	System.out.println("created player "+player+" from "+cname);
	    }
            catch (Exception e) {
                if (AudioConfig.debug) {
                    System.err.println("NewReceiveStreamEvent mmm  exception "+e);
                }
            }
	    
	    if (player != null) {
                Component comp;
	       
                comp = player.getControlPanelComponent();
                JPanel panel = new JPanel();
                panel.add(new Label(cname));
                panel.add(comp);
		PlayerEntry pe = new PlayerEntry();
                pe.player = player;
		pe.stream = newStream;
		pe.participant = newParticipant;
		// Keyed by the stream so a later timeout or bye for that stream finds its entry.
		players.put(newStream, pe);
		
		// The listener is told this receiver's userId, not anything taken from the new stream.
		player.addControllerListener(this);
		//notify the listener
		 if(listener!=null) listener.onUserJoin(userId);
	    
	    }
	}
        else if (event instanceof StreamMappedEvent) {
            if (AudioConfig.debug) System.out.println("Mapped receive stream"+event);
	}
        else if ((event instanceof ByeEvent) && ((ByeEvent)event).participantLeaving()) {
	    participant=((ByeEvent)event).getParticipant();
	}
	else if(event instanceof TimeoutEvent)
	  stream=((TimeoutEvent)event).getReceiveStream();
	else if(event instanceof ByeEvent)
	  stream=((ByeEvent)event).getReceiveStream();
	// stream is set only by a TimeoutEvent or by a ByeEvent whose participant is not leaving.
	if(stream!=null){
	    if(AudioConfig.debug) System.out.println("deal Bye Event");
	    PlayerEntry pe=(PlayerEntry)players.get(stream);
	    if(pe!=null){
		players.remove(pe.stream);
		pe.player.close();
		printPlayerCount();
	    }
	}
	// Only the first entry whose participant CNAME matches, ignoring case, is closed; other
	// entries with the same CNAME remain.
	if(participant!=null){
	    if(AudioConfig.debug) System.out.println("deal Bye Event");
	    String cname= participant.getCNAME();
	    PlayerEntry pe=null;
	    if(cname!=null){
	        Object entries[] = players.values().toArray();
		for(int i=0;i<entries.length;i++){
		    pe=(PlayerEntry)entries[i];
		    if(pe!=null&&pe.participant!=null){
			if(cname.equalsIgnoreCase(pe.participant.getCNAME()))
			  break;			
		    }
		    // Reset so that finishing the loop without a match leaves pe null.
		    pe=null;
		}
	    }
	    if(pe!=null){
		pe.player.close();
		players.remove(pe.stream);
		printPlayerCount();
	    }
	}
    }

   
    /**
     * Controller events from the players are ignored.
     */
    public final void controllerUpdate(ControllerEvent event) {
    }

}  //end RtpReceive class
