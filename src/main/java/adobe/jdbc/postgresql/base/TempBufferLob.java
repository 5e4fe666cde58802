/*
 * Keeps a character lob in a UtilTempBuffer and maps each character position onto a byte offset:
 * 1-based position p starts at byte (p - 1) * 2, and the length is the buffer size halved. One
 * constructor adopts a given buffer, and the other fills a new chunked buffer from a Reader.
 * Reading, writing, truncating and the pattern search each convert between characters and byte
 * pairs themselves. All of them rely on the same high-byte-first layout.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.HexEncoder;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

// Clob stored in a temp buffer, two bytes per character ( high byte first )
public class TempBufferLob extends ClobBase
{
    private static String footprint = "$Revision$";
    private UtilTempBuffer tempBuffer;

    public TempBufferLob( BaseExceptions exceptions, UtilTempBuffer tempBuffer ) throws SQLException
    {
        super( exceptions );
        this.tempBuffer = tempBuffer;
    }

    // copies all the characters of the reader into a new temp buffer
    public TempBufferLob( BaseExceptions exceptions, Reader r ) throws SQLException
    {
        super( exceptions );

        try
        {
            tempBuffer = new ChunkedByteBuffer( 2, 16 );
            int MAXCHAR = 1024;
            char[] tmpString = new char[ MAXCHAR ];
            byte[] tmpByte = new byte[ MAXCHAR * 2 ];  // each char takes 2 bytes of data so on convert, use the 2x buffer
            long offset = 0;

            // The reader is drained in pieces of up to 1024 characters until it returns -1, and
            // each piece is converted and appended before the next read.
            int len = r.read( tmpString );

            while( len != -1 )
            {
                // transfer the data from the stream into the binary data  - one character at a time
                int i = 0;
                for( int j = 0; j < len ; j++ )
                {
                    // Each char is split into two bytes, for example 0x4E2D becomes 0x4E then
                    // 0x2D, which is the order that read2 and position reassemble.
                    tmpByte[ i++ ] = ( byte )( ( tmpString[ j ] >>> 8 ) & 0xFF );
                    tmpByte[ i++ ] = ( byte )( ( tmpString[ j ] >>> 0 ) & 0xFF );
                }

                // Only the i = 2 * len bytes filled in this round are written. Advancing offset by
                // i makes the pieces follow each other without gaps.
                tempBuffer.writeBytes( offset, tmpByte, 0, i );
                offset += i;
                len = r.read( tmpString );
            }
        }
        catch( Exception e )
        {
            throw exceptions.wrap( e );
        }
    }

    public boolean supportsPositionSearch()
    {
        return true;
    }

    public long position( String pattern, long start ) throws SQLException
    {
        // The search runs in byte offsets, so end and i are doubled. For example, start 3 begins
        // at byte 4.
        long end = length( ) * 2;
        long i = ( start - 1 ) * 2;
        long patternLength = pattern.length( );
        long patternPos = 0;
        char patternChar;
        long patstart = i;
        byte[] data = new byte[ 2 ];
        char value;
        try
        {
            while( patternPos < patternLength )
            {
                // reaching the end of the data means the search failed
                if( i == end )
                    return -1;

                // compare one character at a time
                patternChar = pattern.charAt( ( int )( patternPos++ ) );
                tempBuffer.readBytes( i, data, 0, 2 );
                i += 2;
                value = ( char )( ( ( data[ 0 ] & 0xFF ) << 8 ) + ( ( data[ 1 ] & 0xFF ) << 0 ) );
                // on a mismatch, restart the match one character past the last start
                if( patternChar != value )
                {
                    patternPos = 0;
                    patternChar = pattern.charAt( ( int )( patternPos++ ) );
                    // On a mismatch the scan restarts two bytes past the last candidate start and
                    // looks only for the first pattern character. That character's byte offset
                    // then becomes the new patstart.
                    i = patstart + 2;
                    while( true )
                    {
                        if( i >= end )
                            return -1;

                        tempBuffer.readBytes( i, data, 0, 2 );
                        i += 2;
                        value = ( char )( ( ( data[ 0 ] & 0xFF ) << 8 ) + ( ( data[ 1 ] & 0xFF ) << 0 ) );
                        if( patternChar == value )
                            break;
                    }
                    patstart = i - 2;
                }
            }
        }
        catch( Exception e )
        {
            throw exceptions.wrap( e );
        }
        // The byte offset is turned back into a 1-based character position, so patstart 8 yields
        // 5.
        return patstart / 2 + 1;
    }

    public int read2( char[] destBuf, int destOffset, long srcOffset, int destLength ) throws SQLException
    {
        try
        {
            byte[] destByte = new byte[ destLength * 2 ];

            // The 1-based character position becomes a byte offset, so position 1 reads from byte
            // 0.
            srcOffset = ( srcOffset - 1 ) * 2;
            int numchars = tempBuffer.readBytes( srcOffset, destByte, 0, destLength * 2 );
            for( int i = 0; i < numchars; i += 2 )
            {
                destBuf[ destOffset++ ] = ( char )( ( ( destByte[ i ] & 0xFF ) << 8 ) | ( destByte[ i + 1 ] & 0xFF ) );
            }
            // readBytes reports bytes, and halving gives the number of characters stored in
            // destBuf.
            return numchars / 2;
        }
        catch( Exception e )
        {
            throw exceptions.wrap( e );
        }
    }

    // write the characters into the buffer as two bytes each
    public int write2( long destOffset, char[] srcBuf, int srcOffset, int srcLength ) throws SQLException
    {
        byte[] temp;

        try
        {
            temp = HexEncoder.toBytes( srcBuf, srcOffset, srcLength );
            // The destination position is converted the same way as in read2, and the byte count
            // returned by writeBytes is halved into characters.
            return tempBuffer.writeBytes( ( destOffset - 1 ) * 2, temp, 0, temp.length ) / 2;
        }
        catch( PgDriverException e )
        {
            throw exceptions.wrap( e );
        }
    }

    public void truncate( long length ) throws SQLException
    {
        try
        {
            // The new length in characters is doubled because the buffer holds two bytes per
            // character.
            tempBuffer.truncate( length * 2 );
        }
        catch( PgDriverException e )
        {
            throw exceptions.wrap( e );
        }
    }

    public long length( ) throws SQLException
    {
        return tempBuffer.size( ) / 2;
    }

    public void close( ) throws SQLException
    {
        try
        {
            tempBuffer.release( true );
        }
        catch( PgDriverException e )
        {
            throw exceptions.wrap( e );
        }
    }
}
