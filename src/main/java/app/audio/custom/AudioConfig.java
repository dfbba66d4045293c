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

    public static boolean debug=true;
} //end AudioConfig
