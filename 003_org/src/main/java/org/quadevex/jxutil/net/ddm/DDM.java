/*
 * Sends DDM data over a socket and reads the replies back. Outgoing objects are written into a
 * buffer, each behind a two-byte length, and the whole buffer is sent at once. Replies are read
 * one frame at a time into bin. DSSFMT builds the DSS object, which parses through din and can use
 * read(int, int) to map each code point to its class in cpMap. The two buffers are shared, so a
 * DDM carries one exchange at a time.
 */
package org.quadevex.jxutil.net.ddm;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

import org.quadevex.jxutil.Util;
import org.quadevex.jxutil.io.FramedByteArrayInputStream;
import org.quadevex.jxutil.io.SeekableByteArrayOutputStream;
import org.quadevex.jxutil.net.ddm.qddbasd.DSSFMT;
import org.quadevex.jxutil.net.ddm.qddbasd.RQSDSS;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddprmd.UnknownDATA;

public final class DDM {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final FramedByteArrayInputStream bin;
    private final SeekableByteArrayOutputStream bout;
    public final DataInputStream din;
    public final DataOutputStream dout;

    /**
     * Maps code points to DATA classes. It is filled once at class load by the three InitCP calls,
     * and read(int, int) looks it up with Integer keys.
     */
    private static final TreeMap cpMap = new TreeMap();
    static {
	org.quadevex.jxutil.net.ddm.qddprmd.InitCP.init(cpMap);
	org.quadevex.jxutil.net.ddm.qddbasd.InitCP.init(cpMap);
	org.quadevex.jxutil.net.ddm.qddrdbd.InitCP.init(cpMap);
    }

    public DDM(Socket socket) throws IOException {
	this.socket = socket;
	in = new DataInputStream(socket.getInputStream());
	out = socket.getOutputStream();
	bin = new FramedByteArrayInputStream();
	din = new DataInputStream(bin);
	bout = new SeekableByteArrayOutputStream();
	dout = new DataOutputStream(bout);
    }

    public void write(DATA data) throws IOException {
	// Reserves a two-byte length, lets data write its body, then backpatches a total that includes
	// those two bytes (a 6-byte body gives 8). The start offset is a local, so nested calls each
	// patch their own prefix; writeShort keeps only the low 16 bits.
	int last = bout.tell();
	dout.writeShort(0);
	data.write(this);
	int cur = bout.tell();
	int len = cur - last;
	bout.seek(last);
	dout.writeShort(len);
	bout.seekEnd();
    }

    public DATA[] request(DATA data) throws IOException {
	System.out.println("Sending "+data);
	write(new RQSDSS(data));
	bout.writeTo(out);
	// Empties the staging buffer so the next request does not resend these bytes.
	bout.reset();
	return read();
    }

    public DATA[] request(DATA[] data) throws IOException {
	// Only the first one or two elements are sent; with two, a chained request DSS is followed by
	// an object DSS.
	if (data.length == 1) {
	    System.out.println("Sending "+data[0]);
	    write(new RQSDSS(data[0]));
	}
	else {
	    System.out.println("Sending "+data[0]);
	    System.out.println("Sending data"+data[1]);
	    // request DSS, chained, next DSS has same correlator
	    write(new RQSDSS(0x51, data[0]));
	    // object DSS
	    write(new RQSDSS(0x03, data[1]));
	}
	dump(System.out, bout.toByteArray());

	bout.writeTo(out);
	bout.reset();
	return read();
    }

    /**
     * Keeps reading DSSes while the chain bit (0x40) of the format byte is set.
     */
    public DATA[] read() throws IOException {
	ArrayList l = new ArrayList();
	int type;
	do {
	    // The length counts its own two bytes, so length-2 bytes follow and the DSS gets length-6;
	    // a field of 20 puts 18 bytes in bin and passes 14.
	    int length = in.readUnsignedShort();
	    bin.readFrom(length-2, (DataInput)in);
	    // Skips one header byte; the byte after it holds the format flags that are tested for the
	    // chain bit.
	    din.readByte();
	    type = din.readByte();
	    l.add(DSSFMT.read(type, this, length-6));
	} while(DSSFMT.isChained(type));
	DATA[] result = new DATA[l.size()];
	l.toArray(result);
	return result;
    }

    public DATA read(int cp, int len) throws IOException {
	Class c = (Class)cpMap.get(new Integer(cp));
	if (null == c) {
	    System.err.println("UnknownData for "+Integer.toHexString(cp));
	    return new UnknownDATA(cp, this, len);
	}
	try {
	    // Builds the object through its public (DDM, int) constructor and caches the DDM Class on
	    // first use. If a public no-argument readResolve exists, its result is returned instead;
	    // any failure becomes InternalError.
	    DATA m = (DATA)c.getConstructor(new Class[] { ddmClass == null ? (ddmClass = classForName("org.quadevex.jxutil.net.ddm.DDM")) : ddmClass, int.class }).newInstance(new Object[] { this, new Integer(len) });
	    try {
		m = (DATA)c.getMethod("readResolve", new Class[] {}).invoke(m, new Object[] {});
	    } catch (NoSuchMethodException e) { }
	    return m;
	} catch (InvocationTargetException e) {
	    e.getTargetException().printStackTrace();
	    throw new InternalError(e.toString());
	} catch (Exception e) { 
	    e.printStackTrace(); 
	    throw new InternalError(e.toString());
	}
    }

    public static void dump(java.io.PrintStream ps, byte[] buffer) {
	int p;
	// Prints 16 bytes per line: a 4-digit hex offset, the hex bytes padded with blanks on a short
	// last line, then the printable characters with all others shown as dots.
	for (p = 0; p < buffer.length; p+=16) {
	    int i;
	    ps.print(Util.toHexString(p, 4)+" ");
	    for (i = 0; i < 16 && p+i < buffer.length; i++) {
		ps.print(" "+Util.toHexString((int)(buffer[p+i]&0xff), 2));
	    }
	    for (; i < 16; i++) { ps.print("   "); }
	    ps.print(" |");
	    for (i = 0; i < 16 && p+i < buffer.length; i++) {
		if (buffer[p+i] < 0x20 || buffer[p+i] >= 0x80) {
		    ps.print(".");
		}
		else {
		    ps.print((char)buffer[p+i]);
		}
	    }
	    for (; i < 16; i++) { ps.print(" "); }
	    ps.println("|");
	}
    }

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class ddmClass;

}
