package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

// 
// <p>Defines the interface to a large binary object.</p>
// 
public abstract class BlobBase
	{
	private static String footprint =
		"$Revision$";

	/**
	 * Subclasses create or wrap every SQLException they signal through this generator.
	 */
	protected BaseExceptions	exceptions;

	// ** CONSTRUCTION ***********************************************************

	// 
	// <p>Creates a <code>BlobBase</code> using the specified
	// exception generator.</p>
	// 
	// @param exSignaller  the exception generator used to signal the various
	//                     exceptions specified in the JDBC API.
	// 
	public BlobBase(
		BaseExceptions		exSignaller)
		{
		// Make sure a signaller instance has been supplied.
		UtilDebug.assertTrue(
			"Must supply an exception generator",
			(exSignaller != null));

		this.exceptions = exSignaller;
		}

	// ** SEARCH *****************************************************************

	// 
	// <p>Defines whether <code>position()</code> is supported by this object.</p>
	// 
	// @return  <code>true</code> if and only if <code>position()</code> is
	//          supported by this object.
	// 
	public boolean supportsPositionSearch()
		{
		// Callers should check this before calling position(). The base position() always throws
		// exception 6003.
		return false;
		}

  // 
  // <p>Searches for the first occurrence of the given pattern beginning at the
  // specified <code>start</code> position.</p>
  // 
  // @param pattern  the byte pattern of which to search for.
  // @param start  the initial search position.
  // @return      the position at which the <code>pattern</code> begins; -1 if
  //              there is not such a position.
  // 
	public long position(
		byte[]				pattern,
		long				start)
		throws SQLException
		{
		// This is reached unless a subclass overrides position(). BlobImpl, BlobSearch and
		// BlobDelegate do override it.
		throw this.exceptions.createException(6003);
		}

	// 
	// <p>Defines the base offset (indexing) within this Blob.</p>
	// 
	// @return the base offset used by this Blob (0, by default)
	// 
	public long getBaseOffset()
		{
		// BlobDelegate reports its delegate's value here. ChunkedBlob always reports 0.
		return 0;
		}

  // 
  // Physically read a series of bytes from this Blob.
  // 
  // @param buf  the buffer into which to place the bytes.
  // @param offset  the offset within <code>buf</code> at which to begin
  //             placing the bytes.
  // @param blobOffset  the offset within the Blob from which to start reading
  //             the bytes.
  // @param numBytesToRead  the number of bytes to read.
  // 
	public abstract int read(
		byte[]				buf,
		int					offset,
		long				blobOffset,
		int					numBytesToRead)
		throws SQLException;

	// ** MODIFICATION ***********************************************************

  // 
  // Physically write a series of bytes to this Blob.
  // 
  // @param position  the position at which to begin writing the bytes.
  // @param bytes  the byte array from which to read bytes to write.
  // @param offset  the offset within <code>bytes</code> being written.
  // @param length  the number of bytes to write.
  // @return        the actual number of bytes written.
  // 
	public abstract int write(
		long				position,
		byte[]				bytes,
		int					offset,
		int					length)
		throws SQLException;

  // 
  // Truncate this Blob to the specified length.
  // 
  // @param desiredLen  the desired length to which this blob is to be truncated.
  // 
	public abstract void truncate(
		long				desiredLen)
		throws SQLException;

	// ** LENGTH *****************************************************************

  // 
  // Returns the length of this Blob.
  // 
  // @return  the length of this Blob.
  // 
	public abstract long length()
		throws SQLException;

	// ** CLOSE ******************************************************************

  // 
  // Close the connection to the Blob.
  // 
	public abstract void close()
		throws SQLException;

	// ** READ-WRITE **************************************************************

	// 
	// Is this <code>BlobBase</code> writable?  The default implementation is to
	// return <code>false</code>.
	// 
	// @return <code>true</code>  if and only if this <code>BlobBase</code> is
	//                            writable.
	// 
	public boolean isWritable()
		{
		// The default is read-only. BlobDelegate forwards this question to the blob it wraps.
		return false;
		}
	}
