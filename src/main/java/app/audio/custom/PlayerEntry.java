package app.audio.custom;

import javax.media.Player;
import javax.media.rtp.Participant;
import javax.media.rtp.ReceiveStream;

/**
 * a class for a player entry
 */
public final class PlayerEntry {
     /** the player entry, initiated as null*/
     Player player=null;
     /** the receiver stream, initiated as null*/
     ReceiveStream stream;
     /** the participant entry, initiated as null*/
     Participant participant=null;
}
