/*
 * Exposes a blob as a sequential java.io stream: each read asks the blob for bytes at the current
 * 1-based position and advances that position by the count returned. The blob length is captured
 * once in the constructor and used as the end-of-stream bound. SQL failures from the blob are
 * rethrown as IOException carrying only the message, and mark/reset simply save and restore the
 * position.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Input stream over a blob, reading from 1-based blob positions.
 */
public class BlobInputStream extends InputStream {
	private static String footprint="$Revision$";

	private long   position;
	private long   markPosition;
	/**
	 * Snapshot of the blob length at construction; every read bound is checked against this value,
	 * not a fresh length.
	 */
	private long   length;
	private BlobBase blob;
	private BlobOwner owner;
	BaseExceptions exceptions;
	public boolean closeBlob;

	public BlobInputStream(BlobOwner owner,
						   BlobBase   blob,
						   BaseExceptions exc) throws SQLException {
		UtilDebug.assertTrue("Must supplay a BaseImplBlob derivative",
				blob != null);
		UtilDebug.assertTrue("Must supply an exception generator",
					exc != null);
		position = 1;
		markPosition = -1;
		this.owner = owner;
		this.blob = blob;
		length = blob.length();
		this.exceptions = exc;
	}

	public int read() throws IOException {
		byte[] buf = new byte[1];
		int bytes;
		// Position runs from 1, so position equal to length still reads the last byte.
		if (position > length) return -1;
		try {
			bytes = blob.read( buf, 0, position, 1 );
		} catch (SQLException e) {
			throw new IOException( e.getMessage() );
		}
		if (bytes==0) return -1;
		position++;
		return buf[0]&0xff;
	}


     public int read( byte[] buf ) throws IOException {
         return read( buf, 0, buf.length );
     }


	public int read( byte[] buf, int off, int len ) throws IOException {
		if (len == 0) return 0;
		if (position > length ) return -1;
		// With length 10 and position 4, remaining is 10-3 = 7, so a request for 20 bytes is cut
		// to 7.
		long remaining = length-(position-1);
		// If remaining does not fit in an int, any int len is already smaller, so no clamp is
		// needed.
		if (remaining < Integer.MAX_VALUE) {
			int imax=(int)remaining;
			if (len >imax) len = imax;
		}
		int bytes;
		try {
			bytes = blob.read( buf, off, position, len );
		} catch (SQLException e) {
			throw new IOException( e.getMessage() );
		}
		// A zero-byte answer from the blob is treated as end of stream.
		if (bytes==0) return -1;
		position += bytes;
		return bytes;     
	}
    
	public void close() throws IOException {
		try {
			if (closeBlob)
				blob.close();
		} catch (SQLException e) {
			throw new IOException( e.getMessage() );
		}
	}

	public boolean markSupported() {
		return true;
	}
	
	/**
	 * The readlimit is ignored; any saved position stays valid for later reset.
	 */
	public void mark(int readlimit) {
		markPosition = position;
	}

	public void reset() throws IOException {
		// The -1 set in the constructor marks that mark was never called.
		if (-1L==markPosition) throw new IOException();
		position = markPosition;
	}

}
