package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

// Wraps a base clob and ensures that the reads and writes
// pass at most blockSize characters to the base each time.
public class ChunkedLobStream extends ClobDelegate
{
    private static String footprint = "$Revision$";
    private int blockSize;

    public ChunkedLobStream(int blockSize, ClobBase base, BaseExceptions exceptions )
    {
        super( base, exceptions );
        this.blockSize = blockSize;
    }

    // break apart the request into parts of at most this.blockSize characters
    public int read2( char[] dest, int destOffset, long srcOffset, int charCount ) throws SQLException
    {
        // Each pass asks the base for at most blockSize characters and moves on by what the base
        // actually read. For example, blockSize 4 and charCount 10 gives requests of 4, 4, then 2.
        int size = charCount;
        while( size > 0 )
        {
            int blockSize = this.blockSize;
            if( size < this.blockSize )
                blockSize = size;
            // make the request to the base for the block
            int charsRead = target.read2( dest, destOffset, srcOffset, blockSize );
            // adjust the pointers by the amount actually read, not by the amount requested
            size -= charsRead;
            destOffset += charsRead;
            srcOffset += charsRead;
        }
        // The requested count is returned, not a sum of the base results.
        return charCount;
    }

    // same solution as reading, but for writing
    public int write2( long destOffset, char[] src, int srcOffset, int charCount ) throws SQLException
    {
        // Same chunking as read2. Both offsets move by what the base reports as written, so a
        // short write continues from where it stopped.
        int size = charCount;
        int blockSize = this.blockSize;
        while( size > 0 )
        {
            int requestedBlockSize = blockSize;
            if( size < blockSize )
                requestedBlockSize = size;
            int charsWritten = target.write2( destOffset, src, srcOffset, requestedBlockSize );
            size -= charsWritten;
            srcOffset += charsWritten;
            destOffset += charsWritten;
        }
        return charCount;
    }

    // there is no base offset
    public long getBaseOffset( )
    {
        return 0;
    }
}
