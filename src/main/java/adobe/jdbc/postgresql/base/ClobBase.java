package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

// 
// Defines the interface to a large-character object.
// 
public abstract class ClobBase
	{
	private static String footprint =
		"$Revision$";

	/**
	 * Subclasses create every SQLException they signal through this generator.
	 */
	protected BaseExceptions exceptions;

	// *** CONSTRUCTION **********************************************************

	// 
	// <p>Creates a <code>ClobBase</code> using the specified
	// exception generator.</p>
	// 
	// @param exSignaller  the exception generator used to signal the various
	//                     exceptions specified in the JDBC API.
	// 
	public ClobBase(
		BaseExceptions		exSignaller)
		{
		// Make sure a signaller instance has been supplied.
		UtilDebug.assertTrue(
			"Must supply an exception generator",
			(exSignaller != null));
		this.exceptions = exSignaller;
		}

	// *** SEARCH ****************************************************************

	// 
	// <p>Defines whether <code>position()</code> is supported by this object.</p>
	// 
	// @return  <code>true</code> if and only if <code>position()</code> is
	//          supported by this object.
	// 
	public boolean supportsPositionSearch()
		{
		// Callers should check this before calling position(). The base position() always throws
		// 6003.
		return false;
		}

  // 
  // <p>Searches for the first occurrence of the given pattern beginning at the
  // specified <code>start</code> position.</p>
  // 
  // @param pattern  the pattern of which to search for.
  // @param start  the initial search position.
  // @return      the position at which the <code>pattern</code> begins; -1 if
  //              there is not such a position.
  // 
	public long position(
		String pattern,
		long start)
		throws SQLException
		{
		// Same code the blob base uses for an unsupported search.
		throw this.exceptions.createException(6003);
		}

	// 
	// Defines the base offset (indexing) within this Clob.
	// 
	// @return the base offset used by this Clob (0, by default)
	// 
	public long getBaseOffset()
		{
		// Defaults to 0 unless a subclass overrides it.
		return 0;
		}

  // 
  // Physically read a series of characters from this Clob.
  // 
  // @param buf  the buffer into which to place the characters.
  // @param offset  the offset within <code>buf</code> at which to begin
  //             placing the characters.
  // @param clobOffset  the offset within the Clob from which to start reading
  //             the characters.
  // @param numCharsToRead  the number of characters to read.
  // 
	public abstract int read2(
		char[]				buf,
		int					offset,
		long				clobOffset,
		int					numCharsToRead)
		throws SQLException;

	// *** MODIFICATION **********************************************************

  // 
  // Physically write a series of characters to this Clob.
  // 
  // @param position  the position at which to begin writing the characters.
  // @param bytes  the array from which to read characters to write.
  // @param offset  the offset within <code>bytes</code> being written.
  // @param length  the number of characters to write.
  // @return        the actual number of characters written.
  // 
	public abstract int write2(
		long				position,
		char[]				bytes,
		int					offset,
		int					length)
		throws SQLException;

  // 
  // Truncate this Clob to the specified length.
  // 
  // @param desiredLen  the desired length to which this clob is to be truncated.
  // 
	public abstract void truncate(
		long				desiredLen)
		throws SQLException;

	// *** LENGTH ****************************************************************

  // 
  // Returns the length of this Clob.
  // 
  // @return  the length of this Clob.
  // 
	public abstract long length()
		throws SQLException;

	// *** CLOSE *****************************************************************

  // 
  // Close the connection to the Clob.
  // 
	public abstract void close()
		throws SQLException;

	// *** READ-WRITE **************************************************************

	// 
	// Is the <code>ClobBase</code> readable?
	// 
	// @return <tt>true</tt> always.
	// 
	public boolean isReadable()
		{
		// Clobs report readable by default, unlike the blob base, which defaults to not writable.
		return true;
		}
	}
