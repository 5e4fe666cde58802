package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

// 
// Represents a piece of binary data.
// 
// <p>Class <code>BlobDelegate</code> delegates all method calls to the
// delegate Blob instance passed into it.</p>
// 
public class BlobDelegate extends BlobBase
	{
	private static String footprint =
		"$Revision$";
		
	/**
	 * Every operation is forwarded unchanged. Subclasses override only what they extend and reach
	 * the wrapped blob through this field.
	 */
	protected BlobBase		delegate;

  // *** CONSTRUCTION **********************************************************

	// 
	// Creates a <code>BlobDelegate</code>.
	// 
	// @param chainTo   the Blob to which this class delegates operations.
	// @param exSignal  the exception generator used to generate exceptions
	//                  specified in the JDBC API.
	// 
	public BlobDelegate(
		BlobBase			chainTo,
		BaseExceptions		exSignal)
		{
		super(exSignal);

		// Make sure the Blob to chain to is supplied.
		UtilDebug.assertTrue(
			"Must supply the Blob to chain to",
			(chainTo != null));

		// The delegate is set once here and never replaced.
		this.delegate = chainTo;
		}

  // *** LENGTH ****************************************************************

	// 
	// Returns the length of this Blob.
	// 
	// @return  the length of this Blob.
	// 
	@Override
	public long length()
		throws SQLException
		{
		// CachingBlob sizes its cache from this forwarded length.
		return this.delegate.length();
		}

	// *** READ OPERATION ********************************************************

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
	@Override
	public int read(
		byte[]				buf,
		int					offset,
		long				blobOffset,
		int					numBytesToRead)
		throws SQLException
		{
		// Offsets pass through unchanged, so this class and its delegate share the same offset
		// base.
		return this.delegate.read(buf, offset, blobOffset, numBytesToRead);
		}

	// *** WRITE OPERATION *********************************************************

  // 
  // Physically write a series of bytes to this Blob.
  // 
  // @param position  the position at which to begin writing the bytes.
  // @param bytes  the byte array from which to read bytes to write.
  // @param offset  the offset within <code>bytes</code> being written.
  // @param length  the number of bytes to write.
  // @return        the actual number of bytes written.
  // 
	@Override
	public int write(
		long				position,
		byte[]				bytes,
		int					offset,
		int					length)
		throws SQLException
		{
		return this.delegate.write(position, bytes, offset, length);
		}

	// 
	// Truncate this Blob to the specified length.
	// 
	// @param desiredLen  the desired length to which this blob is to be truncated.
	// 
	@Override
	public void truncate(
		long				desiredLen)
		throws SQLException
		{
		this.delegate.truncate(desiredLen);
		}

	// ** CLOSE ****************************************************************

  // 
  // Close the connection to the Blob.
  // 
	@Override
	public void close()
		throws SQLException
		{
		this.delegate.close();
		}

	// *** SEARCH **************************************************************

	// 
	// Defines whether <code>position()</code> is supported by this object.
	// 
	// @return  <code>true</code> if and only if <code>position()</code> is
	//          supported by this object.
	// 
	@Override
	public boolean supportsPositionSearch()
		{
		// Search support is whatever the wrapped blob reports. BlobSearch overrides this to answer
		// true itself.
		return this.delegate.supportsPositionSearch();
		}

  // 
  // Searches for the first occurrence of the given pattern beginning at the
  // specified <code>start</code> position.
  // 
  // @param pattern  the byte pattern of which to search for.
  // @param start  the initial search position.
  // @return      the position at which the <code>pattern</code> begins; -1 if
  //              there is not such a position.
  // 
	@Override
	public long position(
		byte[]				pattern,
		long				start)
		throws SQLException
		{
		// Search using the Blob base info.
		return this.delegate.position(pattern, start);
		}

	// *** MISC *****************************************************************

	// 
	// Returns the base offset used by this Blob.
	// 
	// @return the base offset of the delegate Blob.
	// 
	@Override
	public long getBaseOffset()
		{
		// The base offset is reported from the innermost blob that answers for itself.
		return this.delegate.getBaseOffset();
		}

	// *** ACCESSORS ***********************************************************

	// 
	// Returns the delegate (or chained-to) Blob.
	// 
	// @return  the delegate Blob.
	// 
	BlobBase getDelegate()
		{
		// This is package-private, so only classes in this package can reach the wrapped blob.
		return this.delegate;
		}

	// *** READ-WRITE **********************************************************

	// 
	// Is this <code>BlobBase</code> writable?
	// 
	// @return <code>true</code>  if and only if this
	//                            <code>BlobBase</code> is writable.
	// 
	@Override
	public boolean isWritable()
		{
		// Writability follows the wrapped blob.
		return this.delegate.isWritable();
		}
	}
