/*
 * Holds one port's number, cascaded sub-ports, label, power and access state, and turns them into
 * a single numeric id or a display line. A sub-port counts only when its bit 15 is set.
 */
package unnamed;

public final class Port {
	public Port() {
	}

	public final int computeNumber() {
		int i = 0;
		// Starts from the 1-based port and appends each marked sub-port's low 15 bits: portNumber
		// 2 with subPort1 0x8005 gives 3 * 100 + 5 = 305.
		int j = portNumber + 1;
		if ((subPort1 & 0x8000) != 0)
			j = j * 100 + (subPort1 & 0x7fff);
		if ((subPort2 & 0x8000) != 0)
			j = j * 10000 + (subPort2 & 0x7fff);
		if ((subPort3 & 0x8000) != 0)
			j = j * 1000000 + (subPort3 & 0x7fff);
		if ((subPort4 & 0x8000) != 0)
			j = j * 100000000 + (subPort4 & 0x7fff);
		return j;
	}

	public final String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("");
		stringbuffer.append("Port ");
		int i = portNumber;
		String s = "";
		// The port and its sub-ports are shown 1-based, so portNumber 0 with subPort1 0x8002 reads
		// "1-3".
		s = s + (i + 1);
		// bit 15 marks a cascaded sub port
		if ((subPort1 & 0x8000) != 0)
			s = s + "-" + ((subPort1 & 0x7fff) + 1);
		if ((subPort2 & 0x8000) != 0)
			s = s + "-" + ((subPort2 & 0x7fff) + 1);
		if ((subPort3 & 0x8000) != 0)
			s = s + "-" + ((subPort3 & 0x7fff) + 1);
		if ((subPort4 & 0x8000) != 0)
			s = s + "-" + ((subPort4 & 0x7fff) + 1);
		stringbuffer.append(s);
		if (label != null && !label.equals(""))
			stringbuffer.append("-" + label);
		stringbuffer.append(",");
		if (powerState == 1)
			stringbuffer.append("Power On");
		else
			stringbuffer.append("Power Off");
		stringbuffer.append(",");
		// An access level outside 0-3 leaves this field empty between the commas.
		if (accessLevel == 0)
			stringbuffer.append("Full Access");
		if (accessLevel == 1)
			stringbuffer.append("View Only");
		if (accessLevel == 2)
			stringbuffer.append("No Access");
		if (accessLevel == 3)
			stringbuffer.append("SKIP");
		stringbuffer.append(",");
		// Ends with columns x rows @ lineIndex, for example "4x3@2".
		stringbuffer.append(columnCount + "x" + rowCount + "@" + lineIndex);
		String s1 = stringbuffer.toString();
		return s1;
	}

	int portNumber;
	int slot;
	int columnCount;
	int rowCount;
	int extraA;
	int extraB;
	int lineIndex;
	String label;
	int subPort1;
	int subPort2;
	int subPort3;
	int subPort4;
	int mode;
	int powerState;
	int accessLevel;
	int flags;
	{
		// Every sub-port starts with bit 15 clear, so a new Port shows only its own number.
		subPort1 = 0;
		subPort2 = 0;
		subPort3 = 0;
		subPort4 = 0;
	}
}
