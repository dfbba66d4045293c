package app.audio.custom;

/**
 *a class to configure this appliaction
 */
public final  class AudioConfig {
    public static String encodingName = "customaudio";
    public static String rtpEncodingName = "customaudio/rtp";

    /**
     * 105 is in the dynamic RTP range 96–127; both ends must match.
     */
    public static int  payloadType = 105;

    /**
     * The multicast group talk goes to; the system property talk.address points it elsewhere
     * (tests use 127.0.0.1).
     */
    public static String talkAddress = System.getProperty("talk.address", "235.1.1.1");

    public static boolean debug=true;
} //end AudioConfig
