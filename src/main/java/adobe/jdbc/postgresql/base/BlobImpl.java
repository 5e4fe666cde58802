package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

// 
// Represents a Blob of binary data held in a temporary buffer.
// 
public class BlobImpl extends BlobBase
	{
	private static String footprint =
		"$Revision$";

	/**
	 * The buffer uses 0-based offsets, while blob positions are 1-based. read and write subtract 1
	 * before calling it.
	 */
	private UtilTempBuffer			tempBuffer;

	// *** CONSTRUCTION ********************************************************

	// 
	// <p>Creates a <code>BlobImpl</code> from the specified buffer.</p>
	// 
	// @param exSignaller  the exception generator used to signal the various
	//                     exceptions specified in the JDBC API.
	// @param tempBuffer   the source of the data for this blob.
	// 
	public BlobImpl(
		BaseExceptions		exSignaller,
		UtilTempBuffer			tempBuffer)
		throws SQLException
		{
		super(exSignaller);

		this.tempBuffer = tempBuffer;
		}

	// 
	// Creates a <code>BlobImpl</code> from the specified
	// <code>InputStream</code>.
	// 
	// @param exSignaller  the exception generator used to signal the various
	//                     exceptions specified in the JDBC API.
	// @param in           the input stream from which to buffer this blob.
	// 
	public BlobImpl(
		BaseExceptions		exSignaller,
		InputStream			in)
		throws SQLException
		{
		super(exSignaller);

		try
			{
			int nread;
			byte buf[];
			long dest_offset = 0;

			// The stream is copied in reads of up to 1024 bytes into a buffer built with 2048. The
			// stream is read to its end but not closed here.
			this.tempBuffer = new ChunkedByteBuffer(2048);

			// Read the entire input stream into the buffer.
			buf = new byte[1024];
			nread = in.read(buf);
			// A read may return fewer than 1024 bytes, and only nread bytes are stored. -1 marks
			// the end of the stream.
			while (nread != -1)
				{
				this.tempBuffer.write(dest_offset,
										 buf,
										 0,
										 nread);
				dest_offset += nread;

				nread = in.read(buf);
				}
			}
		catch (Exception e)
			{
			// Any failure, including an IOException from the stream, reaches the caller as a
			// wrapped SQLException.
			throw this.exceptions.wrapException(e);
			}
		}

	// ** SEARCH *****************************************************************

	// 
	// Defines whether <code>position()</code> is supported by this object.
	// 
	// @return  <code>true</code> if and only if <code>position()</code> is
	//          supported by this object.
	// 
	@Override
	public boolean supportsPositionSearch()
		{
		return true;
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
		// start and the result are 1-based. An empty pattern returns start. Example: in "abcab",
		// searching for "ca" from 1 returns 3.
		long bufLen = this.length();

		// The position in the Blob being compared (0-based).
		long posn = start - 1;

		// Get the length of the pattern.
		int patternLen = pattern.length;

		// The offset within the pattern that we're comparing.
		int offset = 0;

		// The 0-based position at which the current potential match starts.
		long mark = posn;

		try
			{
			while (offset < patternLen)
				{
				// Give up if we've reached the end of the Blob.
				if (posn == bufLen)
					{
					return -1;
					}

				// After a restart the first pattern byte has already matched at mark, which is why
				// offset is 1 here.
				if (pattern[offset++] != this.tempBuffer.getByte(posn++))
					{
					// Mismatch: look for the first byte of the pattern after
					// the start of the failed match.
					offset = 0;
					byte first = pattern[offset++];
					// The scan for a new first byte resumes one past the failed match start, so
					// overlapping matches are not missed.
					posn = mark + 1;

					do
						{
						if (posn == bufLen)
							{
							return -1;
							}
						}
					while (first != this.tempBuffer.getByte(posn++));

					// We now have the potential start of a pattern.
					mark = posn - 1;
					}
				}
			}
		catch (Exception e)
			{
			throw this.exceptions.wrapException(e);
			}

		// Convert the match start to a 1-based position.
		return mark + 1;
		}

	// 
	// Physically read a series of bytes from this Blob.
	// 
	// @param buf  the buffer into which to place the bytes.
	// @param offset  the offset within <code>buf</code> at which to begin
	//             placing the bytes.
	// @param blobOffset  the 1-based offset within the Blob from which to
	//             start reading the bytes.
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
		try
			{
			// Converts the 1-based blob offset to the buffer's 0-based offset. For example, offset
			// 1 reads buffer byte 0.
			return this.tempBuffer.read(blobOffset - 1, buf, offset, numBytesToRead);
			}
		catch (PgDriverException e)
			{
			// An error happened.  We need to signal this as gracefully as
			// possible.
			throw this.exceptions.wrapException(e);
			}
		}

	// *** WRITE OPERATION *****************************************************

  // 
  // Physically write a series of bytes to this Blob.
  // 
  // @param position  the 1-based position at which to begin writing the bytes.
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
		// Insert the bytes and catch an error.
		try
			{
			// Same 1-based to 0-based conversion as read.
			return this.tempBuffer.write(position - 1, bytes, offset, length);
			}
		catch (PgDriverException e)
			{
			throw this.exceptions.wrapException(e);
			}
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
		try
			{
			// desiredLen is a length, not a position, so it is passed on unchanged.
			this.tempBuffer.truncate(desiredLen);
			}
		catch (PgDriverException e)
			{
			throw this.exceptions.wrapException(e);
			}
		}

	// ** GET LENGTH *********************************************************

	// 
	// Returns the length of this Blob.
	// 
	// @return  the length of this Blob.
	// 
	@Override
	public long length()
		throws SQLException
		{
		return this.tempBuffer.length();
		}

	// ** CLOSE **************************************************************

  // 
  // Close the connection to the Blob.
  // 
	@Override
	public void close()
		throws SQLException
		{
		try
			{
			this.tempBuffer.release(1);
			}
		catch (PgDriverException e)
			{
			throw this.exceptions.wrapException(e);
			}
		}
	}
