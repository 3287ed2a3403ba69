package com.dorratra.diagnos.personality.java.compiler;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one byte at a time and treats an EOFException from the wrapped stream as end of data.
 */
public class FixZipInputStream extends FilterInputStream {
    
    private byte[] fLittleBuffer = new byte[1];
    
    public FixZipInputStream(final InputStream in) {
        super(in);
    }
    
    public int read(final byte[] b, int off, final int len) throws IOException {
        int bytesRead;
        bytesRead = 0;
        while (bytesRead < len) {
            try {
                final int length = super.read(fLittleBuffer, 0, 1);
                if (length != -1)
                    b[off ++] = fLittleBuffer[0];
                else
                    break;
                bytesRead ++;
            }
            catch (EOFException eof){
                break;
            }
        }
        // Returns -1 only when no byte at all was read. A partial read returns the count obtained.
        if (bytesRead == 0)
            return -1;
        
        return bytesRead;
    }
}
