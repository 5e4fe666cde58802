package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilSearchStrategy;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.SingleByteSearchStrategy;
import adobe.jdbc.postgresql.util.MultiByteSearchStrategy;

import java.sql.SQLException;

// 
// A BlobSearch is a CachingBlob that supports pattern searching over its
// cached bytes.  Single-byte patterns use a separate search strategy.
// 
public class BlobSearch extends CachingBlob
	{
	private static String footprint =
		"$Revision$";

	// Search Strategy
	private UtilSearchStrategy 	searchStrategy;

	// *** CONSTRUCTION ********************************************************

	// 
	// <p>Creates a blob search (a Blob that supports pattern searching)
	// wrapping the specified delegate Blob, using
	// the specified exception generator to signal the exceptions specified in
	// the JDBC API.</p>
	// 
	// @param delegate  the Blob to which this class delegates operations.
	// @param exSignal  the exception generator used to generate exceptions
	//                  specified in the JDBC API.
	// 
	public BlobSearch(
		BlobBase			delegate,
		BaseExceptions		exSignal)
		{
		super(delegate, exSignal);

		// Setup the search strategy.
		this.searchStrategy = new MultiByteSearchStrategy();
		}

	// *** SEARCH **************************************************************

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
		// A one-byte pattern gets a fresh SingleByteSearchStrategy on each call. Longer patterns
		// share the MultiByteSearchStrategy made in the constructor.
		UtilSearchStrategy ss = this.searchStrategy;
		if ( pattern.length == 1 )
			{
			ss = new SingleByteSearchStrategy();
			}

		// Sanity check.  Is start > Integer.MAX_VALUE?
		if (start > Integer.MAX_VALUE)
			{
			// An error happened.  We need to signal this as gracefully as
			// possible.
			throw this.exceptions.createException(6068);
			}

		// Ensure that the cache holds everything from start to the end of
		// the Blob.
		long blobLen = this.length();

		// Counts the bytes from 1-based start through the last byte. For example, blobLen 10 and
		// start 4 give 7 bytes, offsets 4..10.
		this.fillCache(start, (int)(blobLen - (start - 1)));

		// Search the cached bytes from the start position.
		try
			{
			// Cache index equals 1-based blob offset, so the search begins at index start. The
			// cast is covered by the range check above.
			return ss.search(this.getCacheBytes(), pattern, (int)start);
			}
		catch (PgDriverException e)
			{
			throw this.exceptions.wrapException(e);
			}
		}

	// *** MISC *****************************************************************

	// 
	// Defines whether <code>position()</code> is supported by this class.
	// 
	// @return <code>true</code>  if and only if <code>position()</code> is
	//                            supported by this class.
	// 
	@Override
	public boolean supportsPositionSearch()
		{
		return true;
		}
	}
