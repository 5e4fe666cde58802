package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.BoundedReader;
import adobe.jdbc.postgresql.util.UtilDebug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

//-------------------------------------------------------------------------
//  The implementation class returned to the calling application when
//  a Clob object is either retrieved or inserted via the JDBC
//  API employed by the calling application.
//
//  This class wraps the driver specific Clob classes that do 
//  most of the work and processing.
//-------------------------------------------------------------------------
public class ClobImpl implements Clob
{
	/**
	 * This identifies this class and version for the 
	 * driver trace facility.
	 */
	private static String footprint = "$Revision$";

	/**
	 * The native (driver specific) Clob implementation object 
	 * that was passed into this Clob class when it was 
	 * instantiated.  This will be set to null when the free()
	 * method is called to release all resources. Calls to any
	 * methods in the wrapping JDBC level of this class should
	 * be synchronized on the lock object and check the nativeClob
	 * object for null with another check for a closed
	 * connection to fire an exception back to the calling
	 * application if either test fails.
	 */
	private ClobBase nativeClob;

	/**
	 * The stream previously returned from the getAsciiStream() method,
	 * kept until it is closed or a new input stream is requested.
	 */
	private InputStream asciiStream;

	/**
	 * The reader previously returned from the getCharacterStream() method,
	 * kept until it is closed or a new reader is requested.
	 */
	private Reader charReader;

	/**
	 * Our last output stream or writer that the user is writing to.
	 * This field will only contain the last one that was requested
	 * so we can close opened ones before the new one is requested.
	 */
	private Object lastOutput;

	/**
	 * Set while wrapping the native Clob implementation in a
	 * PositionEmulatingClob is deferred until the first
	 * position search.
	 */
	private boolean needsWrap;

	/**
	 * The connection object the created this clob object.
	 */
	BaseConnection con;
	
	/**
	 * This is the object that contains the lock to be used externally 
	 * for all methods that happen in this class.
	 */
	Object lock;
	
	/**
	 * Reference to exception object we use to create SQL Error 
	 * objects with so we can have a version specific Error 
	 * object added to our error chain.
	 */
	BaseExceptions exceptions;

//-------------------------------------------------------------------------
	/**
	* Class constructor.  This is the public external constructor we 
	* expect to be called from other driver classes.  It defers the
	* position search wrapping by passing needsWrap as true.
	*
	* @param clob   ClobBase object that does all the work for us
	* @param con   The connection object with info about this connection session.
	* @param ex   Exception object to help create Error instances
	* @exception SQLException if an error occurs
	*
	*/
	public ClobImpl( ClobBase clob,
		BaseConnection con,
		BaseExceptions ex ) throws SQLException
	{
		// Passes needsWrap as true, so position emulation is postponed until the first position()
		// call.
		this( clob, con, true, ex );
		this.con = con;
		
		if (con != null)
			lock = con;
		else
			lock = this;
	}

//-------------------------------------------------------------------------
	/**
	* Class constructor.  This is called with the native Clob 
	* object we are to emulate.  When the needsWrap flag is false
	* and the native Clob object does not support a native position
	* method, it is wrapped in a PositionEmulatingClob right away.
	*
	* @param clob   ClobBase object that does all the work for us
	* @param con   The connection object with info about this connection session.
	* @param needsWrap   Whether the position search wrapping is deferred.
	* @param ex   Exception object to help create Error instances
	* @exception SQLException if an error occurs
	*
	*/
	public ClobImpl( ClobBase clob,
		BaseConnection con,
		boolean needsWrap,
		BaseExceptions ex ) throws SQLException
	{
		// Both checks run before any field is used. con may be null, in which case the clob locks
		// on itself.
		UtilDebug.require("Must supply a native Clob implementation", clob != null);
		UtilDebug.require("Must supply a BaseExceptions object", ex != null);
		
		this.nativeClob = clob;
		this.needsWrap = needsWrap;
		this.exceptions = ex;
		this.con = con;
		// Locking on the connection makes this clob's calls take turns with other code
		// synchronized on the same connection; without a connection each clob is its own lock.
		if (con != null)
			lock = con;
		else
			lock = this;
		
		asciiStream = null;
		charReader = null;
		lastOutput = null;
		// Runs after nativeClob and needsWrap are set, since it reads both. With needsWrap true,
		// only the offset wrapper can be applied here.
		wrapNativeClob();
	}

	/**
	 * Returns the native Clob object that was passed in when this
	 * clob object was instantiated, unwrapping any delegating
	 * ClobBase wrappers around it.
	 */
	public ClobBase getUnderlying()
	{
		// Peels ClobDelegate layers until it reaches an object that is not one. After free() this
		// returns null.
		ClobBase clob = nativeClob;
		while (clob instanceof ClobDelegate)
			clob = ((ClobDelegate)clob).getTarget();
		
		return clob;
	}

//-------------------------------------------------------------------------
	/**
	* Gets the length of this <code>Clob</code> object.
	*
	* @return the length
	* @exception SQLException if an error occurs
	*/
	@Override
	public long length() throws SQLException
	{
		long returnValue = 0;
		synchronized( lock )
		{
			// Allowed only while the native clob is still held and either there is no connection
			// or its info exists with a state other than 1; otherwise the call fails with 6009.
			if ( nativeClob != null &&
				(con == null || 
				 (con.implConnection != null && 
				  con.implConnection.state != 1 )) )
			{
				try
				{
					returnValue = nativeClob.length();
				}
				catch( SQLException e )
				{
					if ( con.isConnectionLost(e) )
					{
						// On a lost connection the connection's statement is cleared and the
						// native clob dropped. Every later call then fails the guard with 6009.
						con.setStatement((SimpleStatement)null);
						
						//-------------------------------------------------------
						// Force an invalid state after connection failure so
						// the native clob object can no longer be used.
						//-------------------------------------------------------
						nativeClob = null;

						throw exceptions.createError( 6150 );
					}
					else
						throw e;	
				}
			}
			else
				throw exceptions.createError(6009);
		}				
		return returnValue;
	} // length


//-------------------------------------------------------------------------
	/**
	* Returns a copy of the specified substring in the 
	* <code>Clob</code> object.
	*
	* @param pos the position of the first character of the 
	*              substring to be extracted.  The first character 
	*              is at position 1.
	* @param length the length in characters of the substring to 
	*               be extracted.
	* @return String the specified substring.  If the "pos" and 
	*                "length" arguments specify a substring 
	*                that is longer than the Clob value, the 
	*                substring that exists from the beginning 
	*                of the "pos" character to the end of the 
	*                Clob value is returned.  
	* @exception SQLException if an error occurs
	*/
	@Override
	public String getSubString(long pos, int length) throws SQLException
	{
		String returnValue = null;
		char[] charArray;
		
		// pos is 1-based and length may be 0; anything else fails with 6069 before the lock is
		// taken.
		if ((pos > 0) && (length >= 0))
		{
			synchronized( lock )
			{
				if ( nativeClob != null &&
					(con == null || 
					 (con.implConnection != null && 
					  con.implConnection.state != 1 )) )
				{
					// length() takes the same lock again, which Java monitors allow for the thread
					// already holding it.
					long clobLength = length();
	
					// Reads running past the end are clipped. For a 10-character clob, pos 8 with
					// length 5 gives 8 - 1 + 5 = 12 > 10, so length becomes 10 - 7 = 3 and
					// characters 8 to 10 are returned. pos 11 still yields an empty string; pos 12
					// fails with 6077.
					if ((pos - 1) <= clobLength)
					{
						if ((pos - 1 + length) > clobLength)
							length = (int)(clobLength - (pos - 1));
	
						charArray = new char[length];
						try
						{
							int charsRead = nativeClob.read2(charArray, 0, pos, length);
							// The string uses charsRead rather than the requested length, so a
							// short read gives a shorter string.
							returnValue = new String(charArray, 0, charsRead);
						}
						catch( SQLException e )
						{
							if ( con.isConnectionLost(e) )
							{
								con.setStatement((SimpleStatement)null);
								
								//-------------------------------------------------------
								// Force an invalid state after connection failure so
								// the native clob object can no longer be used.
								//-------------------------------------------------------
								nativeClob = null;
		
								throw exceptions.createError( 6150 );
							}
							else
								throw e;	
						}
					}
					else
						throw exceptions.createError(6077);
				}
				else
					throw exceptions.createError(6009);
			}
		}
		else
		{
			String[] fields = new String[1];
			fields[0] = "Clob.getSubString";
			throw exceptions.createError(6069, fields);
		}

		return returnValue;
	} // getSubString

//-------------------------------------------------------------------------
	/**
	* Returns a character stream data in the <code>Clob</code> object.
	*
	* @return a Reader object that contains the data in the 
	*         <code>Clob</code> object
	* @exception SQLException if an error occurs
	*/
	@Override
	public Reader getCharacterStream() throws SQLException
	{
		Reader returnValue = null;

		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);
			   
			long clobLength = nativeClob.length();
			
			Reader charReader = new ClobCharacterReader(this, nativeClob, exceptions);
			// The bounded reader is added only for a non-empty clob; the length limit below
			// applies either way.
			if (con.implConnection.useBuffering() && (clobLength > 0))
				charReader = new BoundedReader(charReader, clobLength);
			returnValue = new LengthLimitedReader(charReader, clobLength, con, exceptions);
			// Closes any reader handed out earlier, so only the newest reader from this clob stays
			// open.
			setReader(returnValue);
		}
		
		return returnValue;
	} // getCharacterStream

//-------------------------------------------------------------------------
	/**
	* Returns a character stream data in the <code>Clob</code> object.
	*
	* @param checkLength flags whether to check the length obtained from the native code 
	*                    against the number of characters actually read.
	* @return a Reader object that contains the data in the 
	*         <code>Clob</code> object
	* @exception SQLException if an error occurs
	*/
	public Reader openCharacterStream(boolean checkLength) throws SQLException
	{
		Reader returnValue = null;
		ClobCharacterReader charReader;
		Reader underlying;

		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);
			   
			charReader = new ClobCharacterReader(this, nativeClob, exceptions); 
			// The length has not been fetched yet, so the buffering reader is left effectively
			// unbounded.
			underlying = (con.implConnection.useBuffering() ? 
						new BoundedReader(charReader, Long.MAX_VALUE) : 
					  	(Reader)charReader);

			// Set after wrapping; the wrappers read through this same reader, so the flag still
			// takes effect.
			charReader.checkLength = checkLength;
			returnValue = underlying;
			
			// Only a readable native clob has its length fetched and enforced; otherwise the bare
			// or buffered reader is returned.
			if (nativeClob.isReadable())
			{
				long clobLength = nativeClob.length();
				returnValue = new LengthLimitedReader(underlying, clobLength, con, exceptions);
			}
				
			setReader(returnValue);
		}
		
		return returnValue;
	} // openCharacterStream

//-------------------------------------------------------------------------
	/**
	* Retrieves a stream to be used to read the <code>Clob</code>
	* object as a stream of ASCII bytes.
	*
	* @return an ASCII stream containing the <code>Clob</code> data
	* @exception SQLException if an error occurs
	*/
	@Override
	public InputStream getAsciiStream() throws SQLException
	{
		InputStream returnValue = null;
		
		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);

			long clobLength = nativeClob.length();
			
			// An empty clob gets a fresh empty stream that is not recorded. A stream handed out
			// earlier therefore stays open in this case.
			if (clobLength == 0) {
				return new ByteArrayInputStream(new byte[0]);
			} 
			
			// The buffer size is the clob length capped at 131072, so the int cast cannot
			// overflow. A 5000-character clob gets a 5000-byte buffer; a 1,000,000-character clob
			// gets 131072.
			InputStream clobStream = con.implConnection.useBuffering() 
				? new BufferedInputStream((InputStream)new ClobAsciiInputStream(
					this, nativeClob, exceptions),
				  (int)(clobLength < 131072L ? clobLength : 131072L)) 
				: (InputStream)new ClobAsciiInputStream(this, nativeClob, exceptions);
			returnValue = (InputStream)new LengthAwareStream(clobStream, clobLength, con, exceptions);
			// Replaces and closes any earlier ASCII stream from this clob.
			setInputStream(returnValue);
		}
		
		return returnValue;
	} // getAsciiStream

//-------------------------------------------------------------------------
	/**
	* Retrieves a stream to be used to read the <code>Clob</code>
	* object as a stream of ASCII bytes.  This variant lets the 
	* caller choose whether the stream checks the length obtained
	* from the native methods against the number of bytes actually
	* read.
	*
	* @param checkLength flags whether to check the length obtained from the native code 
	*                    against the number of bytes actually read.
	* @return an ASCII stream containing the <code>Clob</code> data
	* @exception SQLException if an error occurs
	*/
	public InputStream openAsciiStream( boolean checkLength ) throws SQLException
	{
		InputStream returnValue = null;
		long clobLength = 0;

		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);

			clobLength = nativeClob.length();
			
			if (clobLength == 0) {
				return new ByteArrayInputStream(new byte[0]);
			} 
			
			ClobAsciiInputStream cs = new ClobAsciiInputStream(this, nativeClob, exceptions);
			InputStream clobStream = con.implConnection.useBuffering() 
				? new BufferedInputStream((InputStream)cs, 
				  			(int)(clobLength < 131072L ? clobLength : 131072L)) 
				: (InputStream)cs;
			
			// Set after wrapping; the buffered and length-aware wrappers read through cs, so the
			// flag applies to them too.
			cs.checkLength = checkLength;
			returnValue = (InputStream)new LengthAwareStream(clobStream, clobLength, con, exceptions);
			setInputStream(returnValue);
		}
		
		return returnValue;
	} // openAsciiStream

//-------------------------------------------------------------------------
	/**
	* Determines the character position at which the specified
	* substring, <code>searchstr</code>, appears in the
	* <code>Clob</code> object.  The search begins at position
	* <code>start</code>.
	*
	* @param searchstr the substring for which to search
	* @param start the position at which to begin searching; the first 
	*               character is at position 1.
	* @return the position at which the substring
	*            appears, else return -1.
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public long position(String searchstr, long start) throws SQLException
	{
		long returnValue = -1;
		
		// searchstr must be non-null and start is 1-based. start may equal length() but not exceed
		// it (6077).
		if ( (searchstr != null) && (start > 0) )
		{
			if (start <= length())
			{
				synchronized( lock )
				{
					if ( needsWrap )
					{
						/*
						 * The position search wrapping was deferred; now wrap 
						 * the native Clob object implementation with an emulated 
						 * position searching object if it has no native support.
						 */
						needsWrap = false;
						// needsWrap is cleared first because wrapNativeClob adds the position
						// emulation only when needsWrap is false.
						wrapNativeClob();
					}
				}

				synchronized( lock )
				{
					if ( nativeClob != null &&
						(con == null || 
						 (con.implConnection != null && 
						  con.implConnection.state != 1 )) )
					{
						try 
						{
							returnValue = nativeClob.position(searchstr, start);
						}
						catch( SQLException e )
						{
							if ( con.isConnectionLost(e) )
							{
								con.setStatement((SimpleStatement)null);
								
								//-------------------------------------------------------
								// Force an invalid state after connection failure so
								// the native clob object can no longer be used.
								//-------------------------------------------------------
								nativeClob = null;
		
								throw exceptions.createError( 6150 );
							}
							else
								throw e;	
						}
					}
					else
						throw exceptions.createError(6009);
				}
			}
			else
				throw exceptions.createError(6077);
		}
		else
		{
			String[] fields = new String[1];
			fields[0] = "Clob.position";
			throw exceptions.createError(6069, fields);
		}

		return returnValue;
	} // position

//-------------------------------------------------------------------------
	/**
	* Determines the character position at which the specified substring,
	* <code>searchstr</code>, appears in the
	* <code>Clob</code> object.  The search begins at position
	* <code>start</code>.
	*
	* @param searchStr the substring for which to search
	* @param start the position at which to begin searching; the first character
	*               is at position 1.
	* @return the position at which the substring appears,
	*         else return -1.
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public long position(Clob searchStr, long start) throws SQLException
	{
		long returnValue = -1;
		
		if ( (searchStr != null) && (start > 0) )
		{
			if (start <= length())
			{
				synchronized( lock )
				{
					if ( needsWrap )
					{
						/*
						 * The position search wrapping was deferred; now wrap 
						 * the native Clob object implementation with an emulated 
						 * position searching object if it has no native support.
						 */
						needsWrap = false;
						wrapNativeClob();
					}
				}
				synchronized( lock )
				{
					if ( nativeClob != null &&
						(con == null || 
						 (con.implConnection != null && 
						  con.implConnection.state != 1 )) )
					{
						// The whole search clob is read into a string and searched as text; its
						// length is cast to int.
						int searchStrLength = (int)searchStr.length();
						try 
						{
							returnValue = 
								nativeClob.position(searchStr.getSubString(1,searchStrLength), start);
						}
						catch( SQLException e )
						{
							if ( con.isConnectionLost(e) )
							{
								con.setStatement((SimpleStatement)null);
								
								//-------------------------------------------------------
								// Force an invalid state after connection failure so
								// the native clob object can no longer be used.
								//-------------------------------------------------------
								nativeClob = null;
		
								throw exceptions.createError( 6150 );
							}
							else
								throw e;	
						}
					}
					else
						throw exceptions.createError(6009);
				}
			}
			else
				throw exceptions.createError(6077);
		}
		else
		{
			String[] fields = new String[1];
			fields[0] = "Clob.position";
			throw exceptions.createError(6069, fields);
		}

		return returnValue;
	} // position

//-------------------------------------------------------------------------
	/**
	* Retrieves a stream that can be used to write ASCII
	* characters to the <code>Clob</code> object at the position
	* <code>pos</code>. This method will overwrite existing characters
	* in the <code>Clob</code> beginning at position
	* <code>pos</code>.
	*
	* Characters written to the stream will be written to the
	* <code>Clob</code> as they are written to the stream.
	*
	* @param pos the position of the <code>Clob</code> object at which
	*               to start writing to the stream
	* @return a stream to be used to write a Ascii
	*         character stream to the <code>Clob</code>
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public OutputStream setAsciiStream(long pos)
		throws SQLException
	{
		OutputStream returnValue = null;
		
		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);
			
			// Writes start at a 1-based position; 0 or a negative position fails with 6069.
			if (pos > 0)
			{
				// The stream gets the shared lock so its writes take turns with calls on this
				// clob.
				returnValue = new ClobAsciiOutputStream(this, nativeClob, pos, lock, exceptions);
				// Opening a new output closes the previous stream or writer from this clob.
				setLastOutput((Object)returnValue);
			}
			else
			{
				String[] fields = new String[1];
				fields[0] = "setAsciiStream";
				throw exceptions.createError(6069, fields);
			}
		}
		return returnValue;
	} // setAsciiStream

//-------------------------------------------------------------------------
	/**
	* Retrieves a stream to be used to write Unicode
	* characters to the <code>Clob</code> object, starting at position
	* <code>pos</code>. This method will overwrite existing characters
	* in the <code>Clob</code> object beginning at position
	* <code>pos</code>.
	*
	* @param pos the position of the <code>Clob</code> object at which
	*               to start writing to the stream
	* @return a stream object to be used to write a Unicode
	*         character stream to the <code>Clob</code>
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public java.io.Writer setCharacterStream(long pos)
		throws SQLException
	{
		Writer returnValue = null;
		
		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);

			
			if (pos > 0)
			{
				returnValue = new ClobCharacterWriter(this, nativeClob, pos, lock, exceptions);
				setLastOutput((Object)returnValue);
			}
			else
			{
				String[] fields = new String[1];
				fields[0] = "setCharacterStream";
				throw exceptions.createError(6069, fields);
			}
		}
		return returnValue;
	} // setCharacterStream

//-------------------------------------------------------------------------
	/**
	* Writes the given Java <code>String</code> to the <code>Clob</code>
	* object starting at position
	* <code>pos</code>. This method will overwrite existing characters
	* in the <code>Clob</code> beginning at position
	* <code>pos</code>.
	*
	* @param pos the position at which to start writing to the
	*            <code>Clob</code> object
	* @param str the string to be written to the
	*            <code>Clob</code> object
	* @return the number of characters written
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public int setString(long pos, String str) throws SQLException
	{
		// A null str throws NullPointerException here, before the validity guard runs.
		return setString(pos, str, 0, str.length());
	} // setString

//-------------------------------------------------------------------------
	/**
	* Writes <code>len</code> characters of <code>str</code> to the
	* <code>Clob</code> object starting
	* at character <code>pos</code>. This method will overwrite existing
	* characters
	* in the <code>Clob</code> beginning at position <code>pos</code>.
	*
	* @param pos the position at which to start
	*           writing to the
	*           <code>Clob</code> object
	* @param str the string to be written to the
	*            <code>Clob</code> object
	* @param offset the offset into <tt>str</tt> to start reading
	* @param len the number of characters to be written
	* @return the number of characters written
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public int setString(long pos, String str, int offset, int len)
		throws SQLException
	{
		int charsWritten = 0;
		char[] clobData;
		
		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);

			   
			// A zero-length write returns 0 before pos and offset are checked, so it succeeds even
			// with values that would otherwise fail.
			if (len == 0)
				return 0;
		   
			// For str "abcdef", offset 2 with len 3 passes (2 + 3 <= 6) and writes "cde" starting
			// at pos.
			if (pos > 0 && offset >= 0 && (offset + len) <= str.length())
			{
				clobData = str.toCharArray();
				try
				{
					charsWritten = nativeClob.write2(pos, clobData, offset, len);
				}
				catch( SQLException e )
				{
					if ( con.isConnectionLost(e) )
					{
						con.setStatement((SimpleStatement)null);
						
						//-------------------------------------------------------
						// Force an invalid state after connection failure so
						// the native clob object can no longer be used.
						//-------------------------------------------------------
						nativeClob = null;

						throw exceptions.createError( 6150 );
					}
					else
						throw e;	
				}
			}
			else
			{
				String[] fields = new String[1];
				fields[0] = "setString";
				throw exceptions.createError(6069, fields);
			}
		}
		
		return charsWritten;
	}

//-------------------------------------------------------------------------
	/**
	* Truncates the <code>Clob</code> object to be
	* <code>len</code> characters in length.
	*
	* @param len the length, in characters, to which the <code>Clob</code>
	*            object is to be truncated
	* @exception SQLException if there is an error accessing the
	*              <code>Clob</code> object
	*/
	@Override
	public void truncate(long len) throws SQLException
	{
		synchronized( lock )
		{
			if ( nativeClob == null ||
				(con != null && 
				 (con.implConnection == null || 
				  con.implConnection.state == 1)) )
					throw exceptions.createError(6009);
			   
			// Only shortening or keeping the length is accepted: len runs from 0 to length()
			// inclusive.
			if (len < 0 || len > length())
			{
				String[] fields = new String[1];
				fields[0] = "truncate";
				throw exceptions.createError(6069, fields);
			}
			
			try
			{
				nativeClob.truncate(len);
			}
			catch( SQLException e )
			{
				if ( con.isConnectionLost(e) )
				{
					con.setStatement((SimpleStatement)null);
					
					//-------------------------------------------------------
					// Force an invalid state after connection failure so
					// the native clob object can no longer be used.
					//-------------------------------------------------------
					nativeClob = null;

					throw exceptions.createError( 6150 );
				}
				else
					throw e;	
			}
		}
	} // truncate

//-------------------------------------------------------------------------
	/**
	 * Frees the <code>Clob</code> object and releases the resources held
	 * by the underlying native Clob object that is actually doing 
	 * all the work we delegate between these two objects.
	 *
	 * @throws SQLException if an error occurs releasing the <code>Clob</code>'s
	 * resources
	 */
	private void close() throws SQLException
	{
		synchronized( lock )
		{
			// Outstanding readers, streams and writers are closed before the native clob, so none
			// outlives it.
			closeInputStream();
			closeReader();
			closeLastOutput();
			if (nativeClob != null)
			{
				nativeClob.close();
				// Nulling marks the clob freed. Later calls fail the guard with 6009, and a second
				// free() skips the native close.
				nativeClob = null; 
			}
		}
	} // close

//-------------------------------------------------------------------------
	/**
	 * Checks to see if this <code>Clob</code> object still references
	 * its native clob object.
	 * @return {@code true} if the native clob object is still referenced,
	 * {@code false} otherwise
	 */
	private boolean hasNativeClob()
	{
		return this.nativeClob != null;
	} // hasNativeClob

//-------------------------------------------------------------------------
	/**
	 * Wraps the native clob object in the helper sub classes.
	 *
	 * We wrap for two reasons, one is to give us offset support
	 * and the other is to emulate the native position search 
	 * method.  The emulated position has to wrap last.
	 */
	private void wrapNativeClob() throws SQLException
	{
		// The offset is cast to int; only a positive offset adds the offset wrapper.
		int clobOffset = (int)this.nativeClob.getBaseOffset();
		
		if (clobOffset > 0)
			nativeClob = new ChunkedLobStream(clobOffset, nativeClob, exceptions);
		
		// Position emulation wraps outermost, so its searches go through the offset view beneath
		// it.
		if (!needsWrap && !nativeClob.supportsPositionSearch())
			nativeClob = new PositionEmulatingClob(nativeClob, exceptions);
	} // wrapNativeClob

//-------------------------------------------------------------------------
	/**
	 * Sets the Reader object that is currently in use.
	 * @param reader
	 */
	private void setReader(Reader reader)
	{
		// Closed before replacing, so the earlier reader is not left open and unreachable.
		closeReader();
		this.charReader = reader;
	} // setReader

//-------------------------------------------------------------------------
	/**
	 * Sets the InputStream object that is currently in use.
	 * @param stream
	 */
	private void setInputStream(InputStream stream)
	{
		closeInputStream();
		this.asciiStream = stream;
	} // setInputStream

//-------------------------------------------------------------------------
	/**
	 * Closes access to the current input stream for this {@link Clob}.
	 */
	private void closeInputStream()
	{
		if (this.asciiStream != null)
		{
			try
			{
				// Errors on close are ignored and the field is cleared either way, so a failed
				// close never blocks handing out a new stream.
				this.asciiStream.close();
			}
			catch (IOException e)
			{
			}
			this.asciiStream = null;
		}
	} // closeInputStream

//-------------------------------------------------------------------------
	/**
	 * Closes access to the current reader for this {@link Clob}.
	 */
	private void closeReader()
	{
		if (this.charReader != null)
		{
			try
			{
				// As with the input stream, a failed close is ignored and the field still cleared.
				this.charReader.close();
			}
			catch (IOException e)
			{
			}
			this.charReader = null;
		}
	} // closeReader

//-------------------------------------------------------------------------
	/**
	 * Sets the last Output object that is currently in use.
	 * @param output
	 */
	private void setLastOutput(Object output)
	{
		closeLastOutput();
		this.lastOutput = output;
	} // setLastOutput

//-------------------------------------------------------------------------
	/**
	 * Closes the last output object 
	 */
	private void closeLastOutput()
	{
		if (this.lastOutput != null)
		{
			try
			{
				// Only an OutputStream or Writer is expected here; anything else trips the debug
				// check.
				if (this.lastOutput instanceof OutputStream)
					((OutputStream)this.lastOutput).close();
				else if (this.lastOutput instanceof Writer)
					((Writer)this.lastOutput).close();
				else
					UtilDebug.require("Invalid lastOutputStream object", false);
			}
			catch (IOException e)
			{
			}
			this.lastOutput = null;
		}
	} // closeLastOutput

	/* (non-Javadoc)
	 * @see java.sql.Clob#free()
	 */
	@Override
	public void free() throws SQLException {
		// Freeing is the same as the private close.
		this.close();

	}

	/* (non-Javadoc)
	 * @see java.sql.Clob#getCharacterStream(long, long)
	 */
	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		Reader result = null;
		long clobLength = 0;

		if ((pos > 0) && (length >= 0))
		{
			synchronized( lock )
			{
				if ( nativeClob == null ||
					(con != null && 
					 (con.implConnection == null || 
					  con.implConnection.state == 1)) )
						throw exceptions.createError(6009);
	
				clobLength = nativeClob.length();
				
				if ((pos - 1) <= clobLength)
				{
					// Unlike getSubString, a range past the end is rejected rather than clipped.
					// For a 10-character clob, pos 8 with length 5 gives 12 > 10 and fails with
					// 6069, while pos 11 with length 0 is accepted.
					if ((pos - 1 + length) > clobLength)
					{
						String[] fields = new String[1];
						
						fields[0] = "Clob.getCharacterStream";
						throw exceptions.createError(6069,
							fields);
					}
					
					Reader charReader = new ClobCharacterReader(this, nativeClob, pos, length, exceptions);
					// Both the bounded reader and the limit use the requested length, so reading
					// stops after that many characters.
					result = con.implConnection.useBuffering() ? new BoundedReader(charReader, length) 
													: (Reader)charReader;
					result = new LengthLimitedReader(result, length, con, exceptions);
					setReader(result);
				}
				else
					throw exceptions.createError(6077);
			}
		}
		else
		{
			String[] fields = new String[1];
			
			fields[0] = "Clob.getCharacterStream";
			throw exceptions.createError(6069,
				fields);
		}

		return result;
	}
}
