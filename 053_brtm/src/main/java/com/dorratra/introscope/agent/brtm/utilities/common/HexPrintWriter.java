package com.dorratra.introscope.agent.brtm.utilities.common;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A <code>HexPrintWriter</code> is a Hex Dumping Writer.
 * Each output call is dumped to an inner PrintWriter in a human-readable format:
 * a label naming the call, then lines holding the offset, the hex-display bytes,
 * some suitable spaces, and the characters themselves.
 */
public class HexPrintWriter
{
    /** The writer we are wrapping. */
    PrintWriter m_out;

    /**
     * Create a new HexPrintWriter that will dump to the supplied OutputStream.
     * 
     * @param out The output stream we are dumping to.
     * @link java.io.OutputStream
     */
    public HexPrintWriter(OutputStream out)
    {
        // Autoflush is on, so every dumped line is flushed as soon as println runs.
        m_out = new PrintWriter(out, true);
    }

    /**
     * Create a new HexPrint writer that will dump to the supplied PrintWriter
     * @param out The PrintWriter we are wrapping.
     * @link java.io.PrintWriter
     */
    public HexPrintWriter(PrintWriter out)
    {
        m_out = out;
    }

    /** The number of bytes to write on each line. */
    private static int kiBytesPerLine = 16;
    /** The amount of padding between the hex content and characters on a line. */
    private static int kiPadding = 4;
        
    /**
     * Converts a single hex digit to it's corresponding character, so
     * for instance, charFromHexDigit(2) = '2'. charFromHexDigit(14) = 'e'. etc.
     * @param digit An integer between 0 and 15.
     * @return The appropriate character
     */
    private static char charFromHexDigit(int digit)
    {
        // Callers must pass 0 to 15. Any other value yields a character that is not a hex digit.
        if( digit >= 0 && digit <= 9)
        {
            return (char)( digit + (int)('0') );
        }
        else
        {
            return (char)( (digit-10) + (int)('a'));
        }
    }

    /**
     * This method prints a single line of output to the PrintWriter. 
     * @param src The byte array to dump.
     * @param offset the offset start location from to start printing
     * @param len the number of bytes to print.
     */
    private void printLine(byte[] src, int offset, int len)
    {
        StringBuffer thisLine = new StringBuffer(); // Use a StringBuffer so we avoid printing partial lines.

        // First, print the offset.
        for (int d = 0; d < 8; d++) // 8 hex digits for the offset.
        {   
            // Takes one nibble per digit, most significant first; for example, offset 416 prints
            // "000001a0". For a negative offset the shift keeps the sign, so the remainder can be
            // negative, and the next line adds 16 to bring it back into 0 to 15.
            int digitValue = (offset >> (4*(7-d))) % (16);
            thisLine.append(charFromHexDigit(digitValue >= 0 ? digitValue : 16 + digitValue));
        }

        thisLine.append("  ");

        // Next, print the byte values (unsigned) in hex.        
        for (int x = 0; x < len; x++)
        {
            byte by = src[offset+x];
            // Turns the signed byte into 0 to 255; for example, -1 becomes 255 and prints "ff".
            int i = by >= 0 ? (int)by : 256 + by;
            thisLine.append(charFromHexDigit( i / 16) );
            thisLine.append(charFromHexDigit( i % 16) );
            thisLine.append( ' ');
        }
        // Then pad (using spaces)
        for (int x = 0; x < kiPadding + ( kiBytesPerLine - len ) * 3 ; x++)
        {
            // Each byte takes 3 characters, so a short line gets 3 spaces per missing byte plus 4.
            // This keeps the character column aligned; for example, len 10 adds 4+18=22 spaces.
            thisLine.append(' ');
        }
        
        // Finally, print the characters (or periods if it's a control character)
        for (int x = 0; x < len; x++)
        {
            // A negative byte becomes a char of 0xFF80 or above, so it is shown as '.'.
            char v = (char)src[x + offset];
            if (v < 32 || v >= 127)
                thisLine.append('.');
            else
                thisLine.append(v);
        }
        // The line is built whole and printed once, so no partial line reaches the writer.
        this.m_out.println( thisLine );
    }   
    
    /**
     * An internal method that receives the debugging text from our caller, and a byte array
     * to dump in hex format.
     * 
     * @param caller Information about who printed the byte array.
     * @param src The byte array to print.
     */
    public void printInner(String caller, byte[] src)
    {
        m_out.print(caller);
        m_out.println();

        // Steps 16 bytes at a time, and the last line holds the remainder. For example, 40 bytes
        // print lines at offsets 0, 16 and 32 holding 16, 16 and 8 bytes. An empty array prints
        // only the caller label.
        int count = 0;
        while( count < src.length )
        {
            printLine( src, count, ( ( (src.length-count) > kiBytesPerLine) ? kiBytesPerLine :(src.length-count)));
            count += kiBytesPerLine;
        }
        
    }
   
    /**
     * An internal method that receives the debugging text from our caller, and a String
     * of text to dump in hex format.
     * 
     * @param caller Information about who printed the text.
     * @param src The text to print.
     */
    public void printInner(String caller, String src)
    {
        // getBytes uses the platform default charset, so the dumped bytes depend on it.
        byte[] temp = src.getBytes();
        printInner(caller, temp);
    }

    
    /* The following methods mirror the PrintWriter output methods; each dumps its data in hex. */
    
    /** Dumps the bytes of the string under the caller's label. */
    public void writeInner(String caller, String s)
    {
        byte[] temp = s.getBytes();
        printInner(caller,temp);
    }
    /**
     * @see java.io.PrintWriter#write(char[] buf)
     */
    public void write(char[] buf)
    {
        String temp = new String(buf);
        writeInner("write(char[] buf)", temp);
    }

    /**
     * @see java.io.PrintWriter#write(char[], int, int)
     */
    public void write(char[] buf, int off, int len)
    {
        String temp = new String(buf,off,len);
        writeInner("write(char[] buf, int off, int len)", temp);
    }

    /**
     * @see java.io.PrintWriter#write(byte[], int, int)
     */
    public void write(byte[] buf, int off, int len)
    {
        // Copies the slice so that printed offsets start at 0. off+len must lie within buf, or an
        // index exception is thrown.
        byte[] temp = new byte[len];
        for(int i = 0; i < len; i++)
        {
            temp[i]=buf[i+off];
        }
        printInner("write(byte[] buf, int off, int len)", temp);
     
    }


    /**
     * @see java.io.PrintWriter#write(int)
     */
    public void write(int c)
    {
        // Dumps the decimal text of c rather than the single character; for example, 65 dumps the
        // bytes 36 35.
        String temp = String.valueOf(c);
        writeInner("write(int c)", temp);
    }

    /**
     * @see java.io.PrintWriter#write(java.lang.String)
     */
    public void write(String s)
    {
        byte[] temp = s.getBytes();
        printInner("write(String s)", temp);
    }

    /**
     * @see java.io.PrintWriter#write(java.lang.String, int, int)
     */
    public void write(String s, int off, int len)
    {
        // Throws if off or off+len falls outside s.
        String temp = s.substring(off,off+len);
        writeInner("write(String s, int off, int len)", temp);
    }


    /**
     * @see java.io.PrintWriter#print(java.lang.String)
     */
    public void print(String src)
    {
        byte[] temp = src.getBytes();
        printInner("print(String src)", temp);
    }

    /**
     * @see java.io.PrintWriter#print(boolean)
     */
    public void print(boolean src)
    {
        String temp = String.valueOf(src);
        printInner("print(boolean src)",temp);
    }

    /**
     * @see java.io.PrintWriter#print(char)
     */
    public void print(char src)
    {
        String temp = String.valueOf(src);
        printInner("print(char src)",temp);
    }

    /**
     * @see java.io.PrintWriter#print(int)
     */
    public void print(int src)
    {
        String temp = String.valueOf(src);
        printInner("print(int src)",temp);
    }

    /**
     * @see java.io.PrintWriter#print(long)
     */
    public void print(long src)
    {
        String temp = String.valueOf(src);
        printInner("print(long src)",temp);
    }

    /**
     * @see java.io.PrintWriter#print(float)
     */
    public void print(float src)
    {        
        String temp = String.valueOf(src);
        printInner("print(float src)",temp);
    }

    /**
     * @see java.io.PrintWriter#print(double)
     */
    public void print(double src)
    {
        String temp = String.valueOf(src);
        printInner("print(double src)",temp);
    }
    
    /**
     * @see java.io.PrintWriter#print(char[])
     */
    public void print(char[] src)
    {
        String temp  = new String(src);
        printInner("print(char[] src)",temp);
    }

    public void print(byte[] src)
    {
        // The bytes are decoded and then re-encoded with the default charset, so sequences it
        // cannot represent may dump differently from the input.
        String temp = new String(src); // Dump as if it was char[].
        printInner("print(byte[] src)",temp);
        
    }     
    
    /**
     * @see java.io.PrintWriter#print(java.lang.Object)
     */
    
    public void print(Object src)
    {
        String temp = String.valueOf(src);
        printInner("print(Object src)",temp);
    }


    /**
     * @see java.io.PrintWriter#println()
     */
    public void println()
    {
        String temp = "\n";
        // Dumps a single newline byte under the same label as println(String).
        printInner("println(String src)", temp);
        
    }

    /**
     * @see java.io.PrintWriter#println(java.lang.String)
     */
    public void println(String src)
    {
        // A null src throws here, because concat is called on it.
        String temp = src.concat("\n");
        printInner("println(String src)", temp);
    }

    /**
     * @see java.io.PrintWriter#println(boolean)
     */
    public void println(boolean src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(boolean src)",temp);
    }

    /**
     * @see java.io.PrintWriter#println(char)
     */
    public void println(char src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(char src)",temp);
    }

    /**
     * @see java.io.PrintWriter#println(int)
     */
    public void println(int src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(int src)",temp);
    }

    /**
     * @see java.io.PrintWriter#println(long)
     */
    public void println(long src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(long src)",temp);
    }

    /**
     * @see java.io.PrintWriter#println(float)
     */
    public void println(float src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(float src)",temp);
    }

    /**
     * @see java.io.PrintWriter#println(double)
     */
    public void println(double src)
    {
        String temp = String.valueOf(src) + "\n";
        printInner("println(double src)",temp);
    }
    
    /**
     * @see java.io.PrintWriter#println(char[])
     */
    public void println(char[] src)
    {
        // A null array throws when its length is read.
        StringBuffer temp = new StringBuffer(src.length +1);
        temp.append(src);
        temp.append("\n");
        printInner("println(char[] src)", temp.toString());
    }

    /**
     * @see java.io.PrintWriter#println(java.lang.Object)
     */
    public void println(Object src)
    {
       // A null object dumps as the text "null".
       String temp = String.valueOf(src) + "\n";
       printInner("println(Object src)",temp);
    }  
}
