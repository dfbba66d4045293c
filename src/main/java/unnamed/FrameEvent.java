package unnamed;

import java.util.EventObject;

/**
 * A frame switch of a ClientWindow.
 */
public class FrameEvent extends EventObject {
	public FrameEvent(ClientWindow source) {
		super(source);
	}
}
