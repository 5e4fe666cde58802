package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

// 
// A CachingClob is a ClobBase object that provides an in-memory caching layer
// of the delegate.  Characters already read from the delegate are kept in the
// cache; only the parts of a request outside the cached interval
// [cacheStart, cacheEnd] (both inclusive) are read from the delegate.
// Before anything is cached, cacheStart = cacheEnd = -1.
// 
public class CachingClob extends ClobDelegate
	{
	private static String footprint =
		"$Revision$";

	/**
	 * Cache indexes equal clob offsets. The array is sized to length + 1, so 1-based offsets
	 * 1..length fit. cacheStart and cacheEnd bound the filled part, inclusive, and are -1 when
	 * empty.
	 */
	private int				cacheStart = -1;
	private int				cacheEnd = -1;
	private char[]			cacheChars = null;

	// 
	// <p>Creates a caching Clob (a Clob that provides an in-memory block
	// of this clob's data) wrapping the specified delegate Clob, using the
	// specified exception generator to signal the exceptions specified in the
	// JDBC API.</p>
	// 
	// @param delegate  the Clob to which this class delegates operations.
	// @param exSignal  the exception generator used to generate exceptions
	//                  specified in the JDBC API.
	// 
	public CachingClob(
		ClobBase		delegate,
		BaseExceptions			exSignal)
		{
		super(delegate, exSignal);
		}

	// *** READ OPERATION *******************************************************

	// 
	// Physically read a series of characters from this Clob.
	// 
	// @param outbuf  the buffer into which to place the characters.
	// @param offset  the offset within <code>outbuf</code> at which to begin
	//             placing the characters.
	// @param clobOffset  the offset within the Clob from which to start reading
	//             the characters.
	// @param numCharsToRead  the number of characters to read.
	// 
	@Override
	public int read2(
		char[]				outbuf,
		int					offset,
		long				clobOffset,
		int					numCharsToRead)
		throws SQLException
		{
		// Make sure there is enough data in the cache.
		this.fillCache(clobOffset, numCharsToRead);

		// Copy the characters out.
		System.arraycopy(this.getCacheChars(),
						 (int)clobOffset,
						 outbuf,
						 offset,
						 numCharsToRead);

		// Return the number of characters that were read.
		return numCharsToRead;
		}

	// *** WRITE OPERATION ******************************************************

	// 
	// Physically write a series of characters to this Clob.
	// 
	// @param position  the position at which to begin writing the characters.
	// @param inbuf  the array from which to read characters to write.
	// @param offset  the offset within <code>inbuf</code> being written.
	// @param length  the number of characters to write.
	// @return        the actual number of characters written.
	// 
	@Override
	public int write2(
		long				position,
		char[]				inbuf,
		int					offset,
		int					length)
		throws SQLException
		{
		// We've written new data to the Clob so we must invalidate the caches.
		this.cacheStart = -1;
		this.cacheEnd = -1;
		this.cacheChars = null;

		// Delegate the write.
		return this.target.write2(position, inbuf, offset, length);
		}

	// *** PROTECTED METHODS ***************************************************

	// 
	// Returns the cache char array.
	// 
	// @return  the cache data as a char array.
	// 
	protected char[] getCacheChars()
		{
		// Hand back the cache.
		return this.cacheChars;
		}

	// 
	// Fill cache with characters from clob posn to posn + length.
	// 
	// @param clobOffset  the offset within the Clob from which to start
	//             placing the characters.
	// @param numCharsToRead  the number of characters to read.
	// 
	protected void fillCache(
		long				clobOffset,
		int					numCharsToRead)
		throws SQLException
		{
		// Sanity checks
		UtilDebug.assertTrue(
			"clobOffset must be positive",
			(clobOffset > 0));

		// The cache is sized from the clob length at first use. A write drops it, so it is sized
		// again from the new length.
		UtilDebug.assertTrue(
			"numCharsToRead must be non-negative",
			(numCharsToRead >= 0));

		// Ensure that we've allocated the cache.
		this.ensureCacheAllocated();

		// We'd like to be able to index by int instead of long, so make sure
		// the request doesn't go too far.
		if (clobOffset + numCharsToRead > (Integer.MAX_VALUE / 2))
			{
			// An error happened.  We need to signal this as gracefully as
			// possible.
			throw this.exceptions.createException(6066);
			}

		// The requested range is [startInt, endInt); the cached range is
		// [cacheStart, cacheEnd].  Only [startInt, cacheStart) and
		// (cacheEnd, endInt) have to be read.
		int					startInt, endInt;
		// The limit here is Integer.MAX_VALUE / 2, half the one CachingBlob uses. Example:
		// clobOffset 5 and 3 chars give startInt 5 and endInt 8, so offsets 5..7.
		int					cacheStartInt, cacheEndInt;

		startInt = (int)clobOffset;
		endInt = (int)(clobOffset + numCharsToRead);
		cacheStartInt = startInt;
		cacheEndInt = endInt;

		// If <code>cacheStart</code> or <code>cacheEnd</code> is
		// uninitialized, then just fill the cache with the requested data.
		if (this.cacheStart == -1 || this.cacheEnd == -1)
			{
			// Both ends are expected to be uninitialized.
			UtilDebug.assertTrue(
				"Invalid Cache State",
				(this.cacheStart == -1 && this.cacheEnd == -1));

			// Fault the entire request to the delegate.
			int charsToFill = endInt - startInt;

			// Check for length.
			if (charsToFill > 0)
				{
				// Fill the cache.
				this.target.read2(this.cacheChars,
										   cacheStartInt,
										   startInt,
										   charsToFill);

				// Store the new interval for the cache.
				this.cacheStart = cacheStartInt;
				// cacheEnd is inclusive, hence the minus one. A zero-length request leaves the
				// cache empty.
				this.cacheEnd = cacheEndInt - 1;
				}
			}
		else
			{
			// Fill before cache if necessary [start, cacheStart).
			if (cacheStartInt < this.cacheStart)
				{
				// Check for length.
				int charsToFill = this.cacheStart - cacheStartInt;

				// Check for length.
				if (charsToFill > 0)
					{
					// Fill portion of cache.
					this.target.read2(this.cacheChars,
											   cacheStartInt,
											   startInt,
											   charsToFill);

					// Store the new start of the interval for the cache.
					this.cacheStart = cacheStartInt;
					}
				}

			// Fill after cache if necessary (cacheEnd, end)
			if (cacheEndInt > this.cacheEnd)
				{
				// Check for length.
				int newCacheStartInt = this.cacheEnd + 1;
				// Example: with [5,7] cached and a request for [5,10), chars 8 and 9 are read and
				// cacheEnd becomes 9.
				int newCacheStart = newCacheStartInt;
				int charsToFill = cacheEndInt - newCacheStartInt;

				// Check for length.
				if (charsToFill > 0)
					{
					// Fill portion of cache.
					this.target.read2(this.cacheChars,
											   newCacheStartInt,
											   newCacheStart,
											   charsToFill);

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
		if (this.cacheChars == null)
			{
			// Try to fetch the length of the Clob to allocate a cache of
			// the correct size.
			int				clobLen;

			try
				{
				// The length is cast to int to size the array. Any failure is reported as 6066,
				// the same code as the range check.
				clobLen = (int)this.length();
				}
			catch (Exception e)
				{
				// An error happened.  We need to signal this as gracefully as
				// possible.
				throw this.exceptions.createException(6066);
				}

			// Allocate the cache.
			this.cacheChars = new char[clobLen + 1];
			}
		}
	}
