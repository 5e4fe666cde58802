package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

// 
// <p>Represents a piece of binary data.  This class breaks reads and writes
// into chunks of at most the specified size and passes each chunk to the
// delegate.</p>
// 
public class ChunkedBlob extends BlobDelegate
	{
	private static String footprint =
		"$Revision$";

	/**
	 * chunkSize must be positive. Otherwise each pass moves zero bytes and the loops below never
	 * finish.
	 */
	private int		chunkSize;

	// *** CONSTRUCTION ********************************************************

	// 
	// <p>Creates a chunked Blob (a Blob that runs operations on
	// <code>chunkSize</code>) wrapping the specified base class blob, using
	// the specified exception generator to signal the exceptions specified in
	// the JDBC API.</p>
	// 
	// @param chunkSize the size of chunk on which to execution operations.
	// @param chainTo   the Blob to which this class delegates operations.
	// @param exSignal  the exception generator used to generate exceptions
	//                  specified in the JDBC API.
	// 
	public ChunkedBlob(
		int					chunkSize,
		BlobBase			chainTo,
		BaseExceptions		exSignal)
		{
		super(chainTo, exSignal);

		this.chunkSize = chunkSize;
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
		// Example: chunkSize 4096 and 10000 bytes give delegate reads of 4096, 4096 and 1808.
		int bytesToRead = numBytesToRead;       // Number of bytes left to read.

		// Loop while we've not done all the work.
		while (bytesToRead > 0)
			{
			// How many bytes should we transfer?
			int transferAm = this.chunkSize;

			// We can't transfer more than what exists in this chunk.
			if (bytesToRead < this.chunkSize)
				{
				transferAm = bytesToRead;
				}

			// Transfer the bytes.
			int numBytes = this.delegate.read(buf, offset, blobOffset, transferAm);

			// Update the loop control.
			bytesToRead -= numBytes;
			// Both positions advance by the count the delegate actually returned, so a short read
			// continues from where it stopped. The method still reports the full count requested.
			offset += numBytes;
			blobOffset += numBytes;
			}

		// Return the number of bytes that were read.
		return numBytesToRead;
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
		// Writes are split the same way as reads, at most chunkSize bytes per delegate call.
		int bytesToWrite = length;       // Number of bytes left to write.

		// Loop while we've not done all the work.
		while (bytesToWrite > 0)
			{
			// How many bytes should we transfer?
			int transferAm = this.chunkSize;

			// We can't transfer more than what exists in this chunk.
			if (bytesToWrite < this.chunkSize)
				{
				transferAm = bytesToWrite;
				}

			// Transfer the bytes.
			int numBytes = this.delegate.write(position, bytes, offset, transferAm);

			// Update the loop control.
			bytesToWrite -= numBytes;
			// Both positions advance by the count the delegate actually wrote. A delegate that
			// writes 0 bytes would keep this loop running.
			offset += numBytes;
			position += numBytes;
			}

		// Return the number of bytes that were written.
		return length;
		}

	// *** MISC *****************************************************************

	// 
	// Returns the base offset used by this Blob.
	// 
	// @return <code>0</code>.
	// 
	@Override
	public long getBaseOffset()
		{
		// This answers 0 itself rather than forwarding to the delegate.
		return 0;
		}
	}
