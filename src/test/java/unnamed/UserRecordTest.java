/*
 * Checks that HostEntry.parse reads one user record at a given offset in a larger list: an id
 * byte, one state byte (0x81 makes both holdsKvm and isChatOff true), a four-byte address and then
 * the name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserRecordTest {
	@Test
	public void recordGivesIdStateChatFlagAddressAndName() {
		byte[] list = new byte[40];
		byte[] record = { 7, (byte) 0x81, 127, 0, 0, 2, 'a', 'l', 'i', 'c', 'e' };
		System.arraycopy(record, 0, list, 8, record.length);
		HostEntry user = HostEntry.parse(list, 8);
		assertEquals(7, user.getId());
		assertTrue(user.holdsKvm());
		assertTrue(user.isChatOff());
		assertEquals("alice", user.toString());
		assertEquals("alice(127.0.0.2)", user.describe());
	}
}
