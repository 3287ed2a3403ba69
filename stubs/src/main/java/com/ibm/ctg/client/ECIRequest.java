/*
 * Stand-in for the gateway client's ECI request (com.ibm.ctg.client.ECIRequest): a call of a CICS
 * program on a named server, with its data in a COMMAREA (a byte array of Commarea_Length bytes,
 * of which the first "outbound length" bytes go out when one is set) or in a channel, and an
 * extend mode that groups calls into one logical unit of work.
 */
package com.ibm.ctg.client;

public class ECIRequest {

	public static final int ECI_NO_EXTEND = 0;
	public static final int ECI_EXTENDED = 1;
	public static final int ECI_COMMIT = 2;
	public static final int ECI_BACKOUT = 4;

	public String Server;
	public String Userid;
	public String Password;
	public String Program;
	public String Transid;
	public byte[] Commarea;
	public int Commarea_Length;
	public int Extend_Mode;
	public int Luw_Token;
	public Channel channel;

	private int commareaOutboundLength = -1;

	public ECIRequest(String server, String userid, String password, String program, byte[] commarea, int extendMode, int luwToken) {
		Server = server;
		Userid = userid;
		Password = password;
		Program = program;
		Commarea = commarea;
		Commarea_Length = commarea == null ? 0 : commarea.length;
		Extend_Mode = extendMode;
		Luw_Token = luwToken;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public boolean isCommareaOutboundLength() {
		return commareaOutboundLength >= 0;
	}

	public int getCommareaOutboundLength() {
		return commareaOutboundLength;
	}

	public void setCommareaOutboundLength(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("negative outbound length " + length);
		}
		commareaOutboundLength = length;
	}
}
