package org.quadevex.jxutil.sql.type;

import java.sql.Blob;

/**
 * A container for the byte array.
 */
public class DefaultBLOB extends AbstractBLOB {

    /* The byte buffer that contains the data. */
    private final byte[] buf;

    /**
     * The one and only constructor.
     */
    public DefaultBLOB(final byte[] buf) {
        // The array is kept, not copied, so later changes by the caller show through this blob.
        this.buf = buf;
    }

    // ------------------------------------------------------------------------
    // The methods in the blob interface.
    // ------------------------------------------------------------------------

    /**
     * @see Blob#getBytes(long, int)
     */
    public byte[] getBytes(final long pos, final int length) {
        // pos is 1-based, as in Blob, so buf is read from offset pos - 1. Asking for the whole buffer
        // from 1 returns the backing array itself, and writes to it change the blob.
        if (1 == pos && buf.length == length) {
            return buf;
        } else {
            // The copy is clipped at the end of buf. For example, length 10, pos 5 and length 8
            // give 6 bytes taken from offsets 4 to 9.
            final int size = Math.min(length, buf.length - ((int) pos - 1));
            final byte[] b = new byte[size];
            System.arraycopy(buf, (int) pos - 1, b, 0, b.length);
            return b;
        }
    }

    /**
     * @see Blob#length()
     */
    public long length() {
        return buf.length;
    }

    /**
     * @see Blob#position(Blob, long)
     */
    public long position(final Blob pattern, final long start) {
        throw new InternalError();
    }

    /**
     * @see Blob#position(byte[], long)
     */
    public long position(final byte[] pattern, final long start) {
        throw new InternalError();
    }

    public int setBytes(final long pos, final byte[] bytes) {
        throw new InternalError();
    }

    public int setBytes(final long pos, final byte[] bytes, final int offset,
            final int len) {
        throw new InternalError();
    }

    public void truncate(final long len) {
        throw new InternalError();
    }

}
