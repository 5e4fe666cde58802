package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

// 
// A CachingBlob is a BlobBase object that provides an in-memory caching layer
// of the delegate.  Bytes already read from the delegate are kept in the
// cache; only the parts of a request outside the cached interval
// [cacheStart, cacheEnd] (both inclusive) are read from the delegate.
// Before anything is cached, cacheStart = cacheEnd = -1.
// 
public class CachingBlob extends BlobDelegate
	{
	private static String footprint =
		"$Revision$";

	/**
	 * Cache indexes equal blob offsets. The array is sized to length + 1, so 1-based offsets
	 * 1..length fit; a 10-byte blob gets an 11-byte array. cacheStart and cacheEnd bound the
	 * filled part, inclusive.
	 */
	private int				cacheStart = -1;
	private int				cacheEnd = -1;
	private byte[]			cacheBytes = null;

	// 
	// <p>Creates a caching Blob (a Blob that provides an in-memory block
	// of this blob's data) wrapping the specified delegate Blob, using the
	// specified exception generator to signal the exceptions specified in the
	// JDBC API.</p>
	// 
	// @param delegate  the Blob to which this class delegates operations.
	// @param exSignal  the exception generator used to generate exceptions
	//                  specified in the JDBC API.
	// 
	public CachingBlob(
		BlobBase			delegate,
		BaseExceptions		exSignal)
		{
		super(delegate, exSignal);
		}

	// *** READ OPERATION *******************************************************

  // 
  // Physically read a series of bytes from this Blob.
  // 
  // @param outbuf  the buffer into which to place the bytes.
  // @param offset  the offset within <code>outbuf</code> at which to begin
  //             placing the bytes.
  // @param blobOffset  the offset within the Blob from which to start reading
  //             the bytes.
  // @param numBytesToRead  the number of bytes to read.
  // 
	@Override
	public int read(
		byte[]				outbuf,
		int					offset,
		long				blobOffset,
		int					numBytesToRead)
		throws SQLException
		{
		// Make sure there is enough data in the cache.
		this.fillCache(blobOffset, numBytesToRead);

		// Copy the bytes out.
		System.arraycopy(this.getCacheBytes(),
						 (int)blobOffset,
						 outbuf,
						 offset,
						 numBytesToRead);

		// Return the number of bytes that were read.
		return numBytesToRead;
		}

	// *** WRITE OPERATION ******************************************************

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
		// We've written new data to the Blob so we must invalidate the caches.
		this.cacheStart = -1;
		this.cacheEnd = -1;
		this.cacheBytes = null;

		// Delegate to the base class.
		return super.write(position, bytes, offset, length);
		}

	// *** PROTECTED METHODS ***************************************************

	// 
	// Returns the cache byte array.
	// 
	// @return  the cache data as a byte array.
	// 
	protected byte[] getCacheBytes()
		{
		// This returns the live cache array, not a copy. Index i holds blob offset i.
		return this.cacheBytes;
		}

	// 
	// Fill cache with bytes from blob posn to posn + length.
	// 
	// @param blobOffset  the offset within the Blob from which to start
	//             placing the bytes.
	// @param numBytesToRead  the number of bytes to read.
	// 
	protected void fillCache(
		long				blobOffset,
		int					numBytesToRead)
		throws SQLException
		{
		// Sanity checks
		UtilDebug.assertTrue("blobOffset must be positive",
					blobOffset > 0);
		UtilDebug.assertTrue("numBytesToRead must be non-negative",
					numBytesToRead >= 0);

		// The cache is sized from the blob length at first use. A write drops it, so it is sized
		// again from the new length.
		this.ensureCacheAllocated();

		// We'd like to be able to index by int instead of long, so make sure
		// the request doesn't go too far.
		if (blobOffset + numBytesToRead > Integer.MAX_VALUE)
			{
			// An error happened.  We need to signal this as gracefully as
			// possible.
			throw this.exceptions.createException(6066);
			}

		// Example: blobOffset 5 and 3 bytes give start 5 and end 8, so offsets 5..7. On an empty
		// cache this sets cacheStart 5 and cacheEnd 7.
		int					start, end;
		int					cacheStartInt, cacheEndInt;

		start = (int)blobOffset;
		end = (int)(blobOffset + numBytesToRead);
		cacheStartInt = start;
		cacheEndInt = end;

		// The requested range is [start, end); the cached range is
		// [cacheStart, cacheEnd].  Only [start, cacheStart) and
		// (cacheEnd, end) have to be read.

		// If <code>cacheStart</code> or <code>cacheEnd</code> is
		// uninitialized, then just fill the cache with the requested data.
		if (this.cacheStart == -1 || this.cacheEnd == -1)
			{
			// Both ends are expected to be uninitialized.
			UtilDebug.assertTrue("Invalid Cache State",
						(this.cacheStart == -1 && this.cacheEnd == -1));

			// Fault the entire request to the delegate.
			int bytesToFill = end - start;

			// A zero-length request reads nothing and leaves the cache marked empty.
			if (bytesToFill > 0)
				{
				// Fill the cache.
				this.delegate.read(this.cacheBytes,
								   cacheStartInt,
								   start,
								   bytesToFill);

				// Store the new interval for the cache.
				this.cacheStart = cacheStartInt;
				// cacheEnd is inclusive, hence the minus one.
				this.cacheEnd = cacheEndInt - 1;
				}
			}
		else
			{
			// Fill before cache if necessary [start, cacheStart).
			if (cacheStartInt < this.cacheStart)
				{
				// Check for length.
				int bytesToFill = this.cacheStart - cacheStartInt;

				// Only the part before cacheStart is read. The request is taken to reach the
				// cached interval, since no other gap is filled here.
				if (bytesToFill > 0)
					{
					// Fill portion of cache.
					this.delegate.read(this.cacheBytes,
									   cacheStartInt,
									   start,
									   bytesToFill);

					// Store the new start of the interval for the cache.
					this.cacheStart = cacheStartInt;
					}
				}

			// Fill after cache if necessary (cacheEnd, end)
			if (cacheEndInt > this.cacheEnd)
				{
				// Check for length.
				int newCacheStart = this.cacheEnd + 1;
				// Example: with [5,7] cached and a request for [5,10), offsets 8 and 9 are read
				// and cacheEnd becomes 9.
				int newCacheStartInt = newCacheStart;
				int bytesToFill = cacheEndInt - newCacheStartInt;

				if (bytesToFill > 0)
					{
					// Fill portion of cache.
					this.delegate.read(this.cacheBytes,
									   newCacheStartInt,
									   newCacheStart,
									   bytesToFill);

					// Store the new end of the interval for the cache.
					this.cacheEnd = cacheEndInt - 1;
					}
				}
			}
		}

	// *** PRIVATE INTERFACE ***************************************************

	// 
	// Ensure cache is allocated (but do not fill).
	// 
	private void ensureCacheAllocated()
		throws SQLException
		{
		// Have we allocated a cache?
		if (this.cacheBytes == null)
			{
			// Try to fetch the length of the Blob to allocate a cache
			// of the correct size.
			int				blobLen;

			try
				{
				// The length is cast to int to size the array. Any failure is reported as 6066,
				// the same code as the range check.
				blobLen = (int)this.length();
				}
			catch (Exception e)
				{
				// An error happened.  We need to signal this as gracefully as
				// possible.
				throw this.exceptions.createException(6066);
				}

			// Allocate the cache.
			this.cacheBytes = new byte[blobLen + 1];
			}
		}
	}
