package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ByteTranscoder;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.PathUtil;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.UtilDataProvider;
import adobe.jdbc.postgresql.util.UtilDebug;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Clob kept as fixed-size blocks of chars held in memory. A block pushed out of memory is written
 * to a temp store at byte offset blockIndex * blockLength * 2. Offsets inside the implementation
 * are 0-based; read2, write2 and position take 1-based positions.
 */
public class PagedLob extends ClobBase
{
    private static String footprint = "$Revision$";

    /**
     * Starts at 1 for the creator. Each incrementOpenCount needs a matching close, and the last
     * close frees the lob.
     */
    private int openCount = 1;

    final static int DEFAULT_MAX_BLOCKS = 128;
    final static int DEFAULT_BLOCK_SIZE_KB = 16;
    /**
     * 1 << 14 is 16384 chars, which matches DEFAULT_BLOCK_SIZE_KB * 1024. Block lengths count
     * chars, not bytes.
     */
    final static int DEFAULT_BLOCK_SHIFT = 14;
    final static String TEMP_TABLE_NAME = "ddtb";
    final static int LARGE_BLOCK_LIMIT = 64;

    /**
     * A 1 KB block is 1 << 10 chars; setBlockSize adds this to the bit position of the KB size.
     */
    final static int MIN_BLOCK_SHIFT = 10;
    /**
     * The block array grows by this many slots at a time, capped at maxBlocks.
     */
    final static int BLOCK_ARRAY_GROWTH = 100;

    // a cached block of characters
    private static class Block
    {
        char[] chars; // the buffer ( char is 2 bytes, wchar, )
        long blockIndex; //the index of the buffer
        boolean dirty; // the buffer - need to be flushed?

        Block( int charLength )
        {
            chars = new char[ charLength ];
            blockIndex = -1; // represents an invalid index ( since 0 is valid )
            // the dirty flag is already false
        }

        void reset( )
        {
            blockIndex = -1;
            dirty = false;
        }
    }

    // reader over the characters of this lob, keeping its own position
    private class BlockReader extends Reader
    {
        /**
         * Starts at 0. The value -1 marks the reader as closed.
         */
        private long position;

        public BlockReader( )
        {
        }

        public int read( char[] destbuf, int destOffset, int numRequested ) throws IOException
        {
            // Reading after close, including after getReader has replaced this reader, fails with
            // error 6009.
            if( position == -1 )
                throw new IOException( exceptions.createError( 6009 ).getMessage( ) );
            // Reaching size is end of stream. Data written later past this point becomes readable
            // again.
            if( position == size )
                return -1;
            try
            {
                int numRead = readChars( position, destbuf, destOffset, numRequested );
                position += numRead;
                return numRead;
            }
            catch( SQLException e )
            {
                throw new IOException( e.getMessage( ) );
            }
        }

        public void close( ) throws IOException
        {
            position = -1;
        }
    }

    // writer into the characters of this lob, keeping its own position
    private class BlockWriter extends Writer
    {
        private long position;

        public BlockWriter( )
        {
        }

        /**
         * numOfBytes counts chars. Writes start at position, which must not be beyond size, or
         * writeChars throws.
         */
        public void write( char[] srcbuf, int srcOffset, int numOfBytes ) throws IOException
        {
            if( position == -1 )
                throw new IOException( exceptions.createError( 6009 ).getMessage( ) );
            try
            {
                int numWritten = 0;
                numWritten = writeChars( position, srcbuf, srcOffset, numOfBytes );
                if( numWritten < 0 )
                {
                    position -= numWritten;
                    throw new IOException( "Not all chars could be written" );
                }
                position += numWritten;
            }
            catch( SQLException e )
            {
                throw new IOException( e.getMessage( ) );
            }
        }

        /**
         * There is nothing to push out, because writes already land in the blocks; flush only
         * rejects a closed writer.
         */
        public void flush( ) throws IOException
        {
            if( position == -1 )
                throw new IOException( exceptions.createError( 6009 ).getMessage( ) );
        }

        public void close( ) throws IOException
        {
            position = -1;
        }
    }

    /**
     * The character count, which is also the 0-based offset one past the last character.
     */
    long size;
    private PathUtil tempStore; // temp file holding blocks written out of memory
    /**
     * Once set, blocks map to slots by blockIndex % blockCount instead of growing the array.
     */
    boolean memoryExhausted; // indicates if memory has been exhausted and not enough memory is available for more blocks

    private byte[] byteScratch; // scratch buffer for converting blocks to and from bytes
    boolean canEvict;   // true by default; when false, a dirty block is never written out so it can't be reused
    /**
     * blockLength == 1 << blockShift, so offset >> blockShift is the block and offset &
     * (blockLength - 1) is the position inside it.
     */
    private long blockShift; // the number of bits to shift to find the block number ( for performance )
    private int blockLength; // block length
    private Block[] blocks; // Use a blocksize of 2^n where n is blockShift

    /**
     * This is a slot in blocks, not a logical block index; readChars and charAt check the slot's
     * blockIndex before using it.
     */
    private long cachedBlockIndex; // last used block
    private long blockCount; // number of blocks created
    private long maxBlocks; // maximum number of open blocks allowed
    /**
     * Two-char buffer used by loadFromReader, allocated on first use.
     */
    private char[] charScratch;
    private Reader activeReader;
    private Writer activeWriter;

    public final static int FREE_ALL = 0;
    public final static int FREE_CLOSE = 1;
    public final static int FREE_TRUNCATE = 2;

    // init with a default blocksize and default number of blocks
    public PagedLob( BaseExceptions exceptions )
    {
        super( exceptions );
        init( DEFAULT_MAX_BLOCKS, DEFAULT_BLOCK_SIZE_KB );
    }

    // derive the block size and the number of blocks from a memory size in KB
    public PagedLob( int memorySizeKB, BaseExceptions exceptions )
    {
        super( exceptions );

        int blockSizeKB;
        int numberOfBlocks;
        // use the largest power of two block size ( up to 32K ) that divides the memory

        int tmpmemorySize = memorySizeKB / 2;
        // An odd half-size can only be split into 1 KB blocks; for example, 10 KB gives 5 blocks.
        if( tmpmemorySize % 2 != 0 )
        {
            numberOfBlocks = tmpmemorySize;
            blockSizeKB = 1;
        }
        else
        {
            int i = 1;
            for( ; i < 6; i++ )
            {
                if( tmpmemorySize % ( 1 << ( i + 1 ) ) != 0 )
                    break;
            }
            blockSizeKB = ( 1 << i );
            numberOfBlocks = tmpmemorySize / blockSizeKB;
        }
        // below 2 KB there is still one block, so getBlock never takes a remainder by 0
        init( Math.max( numberOfBlocks, 1 ), blockSizeKB );
    }

    public PagedLob( int numberOfBlocks, int blockSizeKb, BaseExceptions exceptions )
    {
        super( exceptions );
        init( numberOfBlocks, blockSizeKb );
    }

    /**
     * Input bytes come from destBuf and the transcoder puts chars into the blocks starting at char
     * offset srcOffset, which is why blocks turn dirty and size can grow. consumedChars[0] gets
     * the total the transcoder reports as consumed. The return value is the number of chars
     * produced, negated when a block could not be obtained.
     */
    public int readBytes( long srcOffset, byte[] destBuf, int destOffset, int destLength, ByteTranscoder transcoder, int consumedChars[] ) throws SQLException
    {
        int blockOffset;
        Block block;
        // Never read past the end of destBuf; nothing to do when no room is left.
        if( destLength > destBuf.length - destOffset )
            destLength = destBuf.length - destOffset;

        consumedChars[ 0 ] = 0;
        if( destLength == 0 )
            return 0;

        long blockIndex = srcOffset >> ( int ) blockShift;
        int transcodeLength;
        int size = 0;
        boolean outOfMemory = false;

        while( true )
        {
            blockOffset = ( int )( srcOffset & ( blockLength - 1 ) );
            int blockDataSize = blockLength - blockOffset;

            // Existing contents are loaded when the block already holds data.
            block = getBlock( blockIndex, srcOffset < this.size || blockOffset > 0 );
            if( block == null )
            {
                // set the out of memory flag - blocks of data didn't fit
                // in memory ( this isn't an object out of memory )
                outOfMemory = true;
                break;
            }
            block.dirty = true;

            try
            {
                transcodeLength = transcoder.transcode( destBuf, destOffset, destLength, block.chars, blockOffset, blockDataSize, false );
            }
            catch( PgDriverException e )
            {
                throw exceptions.wrap( e );
            }

            srcOffset += transcodeLength;
            blockOffset += transcodeLength;

            size += transcodeLength;
            destLength -= transcoder.getConsumed();
            consumedChars[ 0 ] += transcoder.getConsumed();
            if( destLength == 0 )
                break;

            destOffset += transcoder.getConsumed();
            // Move to the next block only once this one is full; otherwise the loop carries on in
            // the same block.
            if( blockOffset == blockLength )
                blockIndex++;
        }
        if( srcOffset > this.size )
        {
            this.size = srcOffset;
        }
        if( outOfMemory )
            return -size;
        return size;
    }

    // positions passed in here are 1-based
    public int read2( char[] destBuf, int destOffset, long offset, int length ) throws SQLException
    {
        // Converts the 1-based position to the 0-based offset used below.
        return readChars( offset - 1, destBuf, destOffset, length );
    }

    // positions passed in here are 1-based
    public int write2( long offset, char[] fromBuf, int fromOffset, int charCount ) throws SQLException
    {
        return writeChars( offset - 1, fromBuf, fromOffset, charCount );
    }

    public long length( ) throws SQLException
    {
        return size;
    }

    public boolean isReadable( )
    {
        return false;
    }

    public void close( ) throws SQLException
    {
        // Only the last close frees the data, with FREE_CLOSE.
        --openCount;
        if( openCount == 0 )
            free( FREE_CLOSE );
    }

    public boolean supportsPositionSearch( )
    {
        return true;
    }

    public int getOpenCount( )
    {
        return openCount;
    }

    public void incrementOpenCount( )
    {
        openCount++;
    }

    /**
     * Linear scan for pattern from the 1-based start. It returns the 1-based match position, or -1
     * when there is no match. An empty pattern returns start. On a mismatch the scan resumes one
     * char past the last match start, looking for the pattern's first char.
     */
    public long position( String pattern, long start ) throws SQLException
    {
        long end = this.size;
        long i = start - 1;
        long patternLength = pattern.length( );
        long patternPos = 0;
        char patternChar;
        long patstart = i;
        while( patternPos < patternLength )
        {
            // reaching the end of the data means the search failed
            if( i == end )
                return -1;

            // compare one character at a time
            patternChar = pattern.charAt( ( int )( patternPos++ ) );

            // on a mismatch, restart the match one character past the last start
            if( patternChar != charAt( i++ ) )
            {
                patternPos = 0;
                patternChar = pattern.charAt( ( int )( patternPos++ ) );
                i = patstart + 1;
                while( true )
                {
                    if( i >= end )
                        return -1;

                    char value = charAt( i++ );
                    if( patternChar == value )
                        break;
                }
                patstart = i - 1;
            }
        }
        // Converts the 0-based match start back to a 1-based position.
        return patstart + 1;
    }

    //*****************************************************************************************
    // Implementation begins here, the methods above are simple wrappers
    //*****************************************************************************************

    // initialize virtual stream with default step size
    public void init( int numberOfBlocks, int blockSizeKb )
    {
        // Resets all bookkeeping. The block array is allocated lazily by getBlock.
        blocks = null;
        cachedBlockIndex = 0;
        blockCount = 0;
        maxBlocks = numberOfBlocks;
        setBlockSize( blockSizeKb );
        tempStore = null;
        size = 0;
        activeReader = null;
        activeWriter = null;
        canEvict = true;
    }

    // when false, dirty blocks are never written out, so they can't be reused
    public void setCanEvict( boolean t )
    {
        canEvict = t;
    }

    // using an offset here as opposed to using a seek position
    public int read3( long pos, char dest[] ) throws SQLException
    {
        // Copies all of dest into the lob at 0-based pos through writeChars and returns its count.
        return writeChars( pos, dest, 0, dest.length );
    }

    // append all the data from a reader
    public void readFrom( Reader reader ) throws SQLException
    {
        // Appends at the current end. Chars go straight into the block arrays, a block at a time,
        // until the reader returns -1.
        int size = 0;
        long blockIndex = this.size >> ( int ) blockShift;
        int offset = ( int )( this.size & ( blockLength - 1 ) );

        Block block = getBlock( blockIndex, offset > 0 );

        while( true )
        {
            int length = blockLength - offset;
            try
            {
                size = reader.read( block.chars, offset, length );
                block.dirty = true; // dirty
            }
            catch( IOException e )
            {
                throw exceptions.wrap( e );
            }
            if( size == -1 )
                break;
            this.size += size;
            // The reader filled the rest of this block, so continue at the start of the next one;
            // a short read stays in the same block.
            if( size == length )
            {
                offset = 0;
                blockIndex++;
                block = getBlock( blockIndex, false );
            }
            else
            {
                offset += size;
            }
        }
    }

    /**
     * Copies size bytes from source in chunks of at most tmpbuf.length and appends each chunk
     * after transliteration. Without a caller buffer a buffer of blockLength * 2 bytes is
     * allocated. An invalid transliterator fails with error 6069.
     */
    public void copyFromProvider( UtilDataProvider source, CharsetConverter transliterator, int size, byte[] tmpBuf ) throws SQLException
    {
        byte tmpbuf[];
        int toread;

        if( transliterator.isValid( ) == false )
            throw exceptions.create( 6069, new String[ ]{ "transliterator" } );

        if( tmpBuf == null )
            tmpbuf = new byte[ blockLength * 2 ];
        else
            tmpbuf = tmpBuf;
        while( size > 0 )
        {
            if( size > tmpbuf.length )
                toread = tmpbuf.length;
            else
                toread = size;
            try
            {
                source.read( tmpbuf, 0, toread );
            }
            catch( PgDriverException e )
            {
                throw exceptions.wrap( e );
            }
            transliterateBlocks( tmpbuf, toread, transliterator );
            size -= toread;
        }
    }

    public void write3( char[] srcbuf, int offset, int len ) throws SQLException
    {
        writeChars( size, srcbuf, offset, len );
    }

    private void transliterateBlocks( byte[] src, int len, CharsetConverter transliterator ) throws SQLException
    {
        long blockIndex;
        int blockOffset, srcOffset;
        long offset;

        Block block;
        int destLength;
        int srcIncr = transliterator.getCharWidth( );
        srcOffset = 0;
        // Byte count to char count by the source char width; for example, 100 bytes at width 2 is
        // 50 chars.
        len = len / srcIncr; // now it's in characters
        while( len > 0 )
        {
            // Always appends at the current end, which grows by destLength each pass.
            offset = size;
            blockIndex = offset >> ( int ) blockShift; // number of bits to shift
            blockOffset = ( int )( offset & ( blockLength - 1 ) );
            block = getBlock( blockIndex, blockOffset > 0 );
            destLength = blockLength - blockOffset;
            if( destLength >= len )
                destLength = len;
            try
            {
                transliterator.transliterate( src, srcOffset, destLength * srcIncr, block.chars, blockOffset );
                block.dirty = true;
            }
            catch( PgDriverException e )
            {
                throw exceptions.wrap( e );
            }
            size += destLength;
            len -= destLength;
            srcOffset += destLength * srcIncr;
        }
    }

    /**
     * Writes at a 0-based offset, which may equal size to append but not exceed it, so no gaps are
     * ever created. The count is cut to what srcbuf holds. The return is the number of chars
     * copied, negated when a dirty block could not be reused.
     */
    public int writeChars( long offset, char[] srcbuf, int fromOffset, int numOfChars ) throws SQLException
    {
        if( offset < 0 )
            throw exceptions.create( 6069, new String[ ]{ "offset" } );

        if( srcbuf == null )
            throw exceptions.create( 6069, new String[ ]{ "buffer" } );

        if( fromOffset < 0 || fromOffset > srcbuf.length )
            throw exceptions.create( 6069, new String[ ]{ "bufferOffset" } );

        if( numOfChars < 0 )
            throw exceptions.create( 6069, new String[ ]{ "length" } );

        if( offset > size )
        {
            throw exceptions.create( 6069, new String[ ]{ "offset" } );
        }

        long blockIndex;
        int blockOffset;
        int srcOffset;
        boolean go = true;
        Block block;
        boolean outOfMemory = false;

        srcOffset = fromOffset;
        int charCount = 0;

        if( numOfChars > srcbuf.length - fromOffset )
            numOfChars = srcbuf.length - fromOffset;

        if( numOfChars == 0 )
            return 0;

        blockIndex = offset >> ( int ) blockShift; // number of bits to shift

        while( go )
        {
            blockOffset = ( int )( offset & ( blockLength - 1 ) );
            int blockDataSize = blockLength - blockOffset;
            if( blockDataSize > numOfChars )
                blockDataSize = numOfChars;
            // if this write would fill the block, or the buffer being written is at the end of the file, don't read from disk
            boolean read = blockDataSize == blockLength || ( offset >= size && blockOffset == 0 );
            // When the write covers the whole block or starts a new block at the end, the old
            // contents need not be loaded.
            block = getBlock( blockIndex, !read );
            if( block == null )
            {
                // set the out of memory flag - blocks of data didn't fit
                // in memory ( this isn't an object out of memory )
                outOfMemory = true;
                break;
            }
            // set the dirty flag so this block is saved to disk before it is reused
            block.dirty = true;
            System.arraycopy( srcbuf, srcOffset, block.chars, blockOffset, blockDataSize );

            numOfChars -= blockDataSize;

            offset += blockDataSize;
            srcOffset += blockDataSize;
            charCount += blockDataSize;

            if( numOfChars == 0 )
                break;

            ++blockIndex;
        }
        // Size grows only when the write ran past the old end.
        if( offset > size )
            size = offset;

        if( outOfMemory )
            return -charCount;
        return charCount;
    }

    // write the characters of a reader starting at offset; returns the number of characters read,
    // negated when a block could not be reused
    public int loadFromReader( long offset, Reader r ) throws SQLException
    {
        if( offset < 0 )
            throw exceptions.create( 6069, new String[ ]{ "offset" } );

        if( offset > size )
        {
            throw exceptions.create( 6069, new String[ ]{ "offset" } );
        }

        long blockIndex;
        int blockOffset;
        int blockDataSize;
        int read;

        Block block;
        int blockUsed = 0;
        int filesize = 0;
        boolean go = true;
        boolean readIt;

        blockIndex = offset >> ( int ) blockShift; // number of bits to shift
        boolean outOfMemory = false;

        while( go )
        {
            blockOffset = ( int )( offset & ( blockLength - 1 ) );
            blockDataSize = blockLength - blockOffset;
            readIt = true;
            if( offset >= size && blockOffset == 0 )
                readIt = false;
            if( charScratch == null )
                charScratch = new char[ 2 ];

            try
            {
                // Reading up to two chars before getBlock means an exhausted reader returns without
                // claiming a block or writing one out.
                read = r.read( charScratch, 0, Math.min( 2, blockDataSize ) );
            }
            catch( IOException e )
            {
                throw exceptions.wrap( e );
            }
            if( -1 == read )
                break;
            block = getBlock( blockIndex, readIt );
            if( block == null )
            {
                // set the out of memory flag - blocks of data didn't fit
                // in memory ( this isn't an object out of memory )
                outOfMemory = true;
                break;
            }
            block.chars[ blockOffset++ ] = charScratch[ 0 ];
            if( read == 2 )
                block.chars[ blockOffset++ ] = charScratch[ 1 ];
            blockDataSize -= read;
            offset += read;
            filesize += read;
            block.dirty = true;
            while( true )
            {
                try
                {
                    read = r.read( block.chars, blockOffset, blockDataSize );
                }
                catch( IOException e )
                {
                    throw exceptions.wrap( e );
                }

                if( read == -1 )
                {
                    go = false;
                    break;
                }
                blockOffset += read;
                blockDataSize -= read;
                offset += read;
                filesize += read;
                // The block is full, so the outer loop moves to the next block.
                if( blockDataSize <= 0 )
                    break;
            }
            if( go )
                ++blockIndex;
        }
        if( offset > size )
            size = offset;

        // return the number of characters read
        if( outOfMemory )
            return -filesize;
        return filesize;
    }

    // if the total is larger than the file size, truncate it..
    public char[] getChars( long offset, int numOfChars ) throws SQLException
    {
        // Requests past the end are cut to the remaining chars. Fewer chars read than expected
        // fails with error 1016.
        if( offset + numOfChars > size )
            numOfChars = ( int )( size - offset );

        char[] temp = new char[ numOfChars ];
        int sizeRet = readChars( offset, temp, 0, numOfChars );
        if( sizeRet != numOfChars )
            throw exceptions.createError( 1016 );

        return temp;
    }

    /**
     * Reads up to numOfBytes chars from a 0-based offset. Zero returns 0 and a negative count
     * fails. The count is cut to the data left before the buffer-fit check, so only the clamped
     * count has to fit in destbuf.
     */
    public int readChars( long offset, char[] destbuf, int fromOffset, int numOfBytes ) throws SQLException
    {
        if( offset < 0 )
            throw exceptions.create( 6069, new String[ ]{ "offset" } );

        if( destbuf == null )
            throw exceptions.create( 6069, new String[ ]{ "buffer" } );

        if( fromOffset < 0 || fromOffset > destbuf.length )
            throw exceptions.create( 6069, new String[ ]{ "bufferOffset" } );

        if( numOfBytes <= 0 )
        {
            if( numOfBytes == 0 )
                return 0;
            throw exceptions.create( 6069, new String[ ]{ "length" } );
        }

        if( offset > size )
        {
            throw exceptions.create( 6069, new String[ ]{ "offset" } );
        }

        if( offset + numOfBytes > size )
            numOfBytes = ( int )( size - offset );

        if( fromOffset + numOfBytes > destbuf.length )
            throw exceptions.create( 6069, new String[ ]{ "bufferOffset" } );

        long blockIndex = offset >> ( int ) blockShift; // number of bits to shift
        boolean go = true;

        int srcOffset;
        Block block;
        int chunkLength;
        int blockOffset;
        int charsRead = 0;

        // With no blocks, or with the cached slot empty, nothing is read and 0 is returned.
        if( ( blocks == null ) || ( blocks[ ( int ) cachedBlockIndex ] == null ) )
            return charsRead;

        while( go )
        {
            block = null;
            srcOffset = blockOffset = ( int )( offset & ( blockLength - 1 ) );
            int bytesInBlock = blockLength - blockOffset;
            chunkLength = numOfBytes;
            if( bytesInBlock <= numOfBytes )
                chunkLength = bytesInBlock;

            // Fast path: the cached slot still holds this block, so getBlock is skipped.
            if( cachedBlockIndex == blockIndex && blocks[ ( int ) cachedBlockIndex ].blockIndex == blockIndex )
            {
                if( blocks[ ( int ) cachedBlockIndex ].chars.length - srcOffset >= chunkLength )
                {
                    block = blocks[ ( int ) cachedBlockIndex ];
                }
            }
            if( block == null )
                block = getBlock( blockIndex, true );
            if( block == null )
                throw exceptions.createError( 1016 );
            System.arraycopy( block.chars, srcOffset, destbuf, fromOffset, chunkLength );
            numOfBytes -= chunkLength;
            // Equivalent to numOfBytes == 0, which stops once every requested char is copied.
            if( ( charsRead += chunkLength ) == ( numOfBytes + charsRead ) )
                break;

            fromOffset += chunkLength;
            offset += chunkLength;
            ++blockIndex;
        }

        return charsRead;
    }

    // gets a character at offset and only returns one character
    private char charAt( long offset ) throws SQLException
    {
        // The offset must be below size; position only calls this with i < end.
        long blockIndex = offset >> ( int ) blockShift; // number of bits to shift
        int i = ( int )( offset & ( blockLength - 1 ) );
        Block block;

        if( cachedBlockIndex == blockIndex && blocks[ ( int ) cachedBlockIndex ].blockIndex == blockIndex )
            block = blocks[ ( int ) cachedBlockIndex ];
        else
            block = getBlock( blockIndex, true );
        return block.chars[ i ];
    }

    // get a reader for this buffer, if a previous reader already exists, close it out first
    public Reader getReader( )
    {
        // Only one reader is active. The previous one is closed, so any further reads on it fail.
        closeReader( );
        activeReader = new BlockReader( );
        return activeReader;
    }

    // get a writer into this buffer, if a previous writer already exists, close it out first
    public Writer getWriter( )
    {
        // Only one writer is active; the previous one is closed first.
        closeWriter( );
        activeWriter = new BlockWriter( );
        return activeWriter;
    }

    // truncate - resets blocks past the new size so they don't get written
    public void truncate( long newSize ) throws SQLException
    {
        // Readers and writers are closed because their positions may now lie past the end.
        this.size = newSize;

        closeReader( );
        closeWriter( );

        // Rounds up so the block holding the new end survives. For example, newSize 20000 with
        // 16384-char blocks gives (20000 + 16383) >> 14 = 2, keeping blocks 0 and 1.
        int firstFreeBlock = ( int )( ( newSize + blockLength - 1 ) >> ( int ) blockShift );

        // reset all blocks at or past the first free block
        for( int i = 0; i < blockCount; i++ )
            if( blocks[ i ] != null && blocks[ i ].blockIndex >= firstFreeBlock )
                blocks[ i ].reset( );

        if( tempStore != null )
        {
            try
            {
                tempStore.truncate( newSize * 2 ); // the store holds two bytes per char
            }
            catch( PgDriverException e )
            {
                throw exceptions.wrap( e );
            }
        }
    }

    // release everything, or with FREE_TRUNCATE just empty the temp store
    public void free( int freeCode ) throws SQLException
    {
        // FREE_ALL drops every block so memory can be reclaimed. FREE_CLOSE closes the temp store
        // and resets blocks. FREE_TRUNCATE empties the temp store but keeps it open. The size is
        // always reset to 0.
        this.size = 0;
        closeReader( );
        closeWriter( );

        if( tempStore != null )
        {
            if( freeCode == FREE_TRUNCATE )
            {
                try
                {
                    tempStore.truncate( 0 );
                }
                catch( PgDriverException e )
                {
                    throw exceptions.wrap( e );
                }
            }
            else
            {
                try
                {
                    // Close errors are ignored, because the store is dropped either way.
                    tempStore.close( );
                }
                catch( IOException e )
                {
                }
                tempStore = null; // recreated when needed
            }
        }
        if( freeCode == FREE_ALL )
        {
            if( blocks != null )
            {
                for( int i = 0; i < blockCount; i++ )
                    blocks[ i ] = null;
                blockCount = 0;
                // After the blocks are dropped the array may grow again, so the exhausted state is
                // cleared.
                memoryExhausted = false;
            }
            byteScratch = null; // memory used for persistance
        }
        else
        {
            for( int i = 0; i < blockCount; i++ )
            {
                // The block arrays are kept for reuse, but their contents are marked invalid and
                // clean, so nothing is written out.
                if( blocks[ i ] != null )
                    blocks[ i ].reset( );
            }
        }
    }

    // solve for the blocksize - if power of 2, solve for it.
    private void setBlockSize( int bsize )
    {
        // bsize is in KB. blockShift is the index of its highest bit plus 10. For example, 4 gives
        // 4 >> 3 == 0 at i = 3, so the shift is 12 and blocks are 4096 chars. A non-power of two
        // such as 6 also gives 4096, and only the debug check reports it.
        if( bsize != DEFAULT_BLOCK_SIZE_KB )
        {
            int i;
            for( i = 1; i < 54; i++ )
            {
                if( ( bsize >> i ) == 0 )
                {
                    blockShift = i - 1 + MIN_BLOCK_SHIFT;
                    break;
                }
            }
            // no solution - this is not a power of two
            if( i == 54 )
            {
                UtilDebug.check( "Invalid block size specified.  Block size is in KBytes and must be a power of 2", false );
                blockShift = DEFAULT_BLOCK_SHIFT;
            }
            blockLength = 1 << ( int )( blockShift );
            UtilDebug.check( "Blocksize should be a power of two", blockLength == ( bsize * 1024 ) );
        }
        else
        {
            // 16 * 1024 = 16384 = 1 << 14.
            blockLength = DEFAULT_BLOCK_SIZE_KB * 1024;
            blockShift = DEFAULT_BLOCK_SHIFT;
        }
    }

    /**
     * Maps blockIndex to a slot. Below maxBlocks the index is the slot; otherwise it is blockIndex
     * % maxBlocks, so with maxBlocks 128 block 130 uses slot 2. After memory runs out it is
     * blockIndex % blockCount. The array grows to min(index + 100, maxBlocks) slots. Returns null
     * when the slot holds another dirty block and canEvict is false. getData loads the block from
     * the temp store.
     */
    private Block getBlock( long blockIndex, boolean getData ) throws SQLException
    {
        Block block;
        long index = blockIndex; // the index of the block in memory

        if( memoryExhausted )
        {
            if( blockCount == 0 )
                throw new OutOfMemoryError( ); // not even 1 block could be allocated
            index = blockIndex % blockCount;
        }
        else
        {
            if( blockIndex < maxBlocks )
                index = blockIndex;
            else
                index = blockIndex % maxBlocks;

            // dynamically grow to use a larger number of blocks
            if( blocks == null || index >= blocks.length )
            {
                // Growth is capped at maxBlocks because index is always below maxBlocks.
                Block[] temp = new Block[ ( int ) Math.min( index + BLOCK_ARRAY_GROWTH, maxBlocks ) ];
                if( blocks != null )
                {
                    for( int i = 0; i < blocks.length; i++ )
                    {
                        temp[ i ] = blocks[ i ];
                    }
                }
                blocks = temp;
            }
        }

        if( blocks == null )
            throw new OutOfMemoryError( );
        if( blocks[ ( int ) index ] == null )
        {
            try
            {
                // try to create the block
                blocks[ ( int ) index ] = new Block( blockLength ); // number of chars to allocate
                blockCount++;
            }
            catch( OutOfMemoryError e )
            {
                // we can't create blocks anymore - reuse the blocks that already exist
                memoryExhausted = true;
                if( blockCount == 0 )
                    throw new OutOfMemoryError( );
                index = blockIndex % blockCount;
            }
        }

        block = blocks[ ( int ) index ];

        // if it's the same block, then just return it, no need to make more transformations
        if( block.blockIndex == blockIndex )
        {
            cachedBlockIndex = index;
            return block;
        }

        // a dirty block is written out before reuse; if eviction isn't allowed, the block can't be reused
        if( block.dirty )
        {
            if( canEvict )
            {
                try
                {
                    writeBlock( block );
                }
                catch( PgDriverException e )
                {
                    throw exceptions.wrap( e );
                }
            }
            else // can't evict, so can't release, so can't reuse
            {
                return null;
            }
        }

        // The slot takes the new index before readBlock, which computes its store offset from it.
        block.blockIndex = blockIndex;
        block.dirty = false;

        // read the data in from disk if appropriate
        if( getData )
        {
            try
            {
                readBlock( block ); // read the data from disk if it needs it
            }
            catch( PgDriverException e )
            {
                throw exceptions.wrap( e );
            }
            block.dirty = false; // just read it, it's not dirty
        }
        // store the current block..
        cachedBlockIndex = index;
        return blocks[ ( int ) index ];
    }

    /**
     * The temp store is created on first eviction or load.
     */
    private PathUtil getTempStore( ) throws PgDriverException
    {
        if( tempStore == null )
        {
            tempStore = new PathUtil( );
            tempStore.setName( TEMP_TABLE_NAME );
        }
        return tempStore;
    }

    private void writeBlock( Block block ) throws PgDriverException
    {
        if( byteScratch == null )
            byteScratch = new byte[ blockLength * 2 ];

        int value;
        int i = blockLength;
        char[] tmp = block.chars;
        int l = 0;
        int j = 0;
        while( i-- > 0 )
        {
            value = tmp[ l++ ];
            byteScratch[ j++ ] = ( byte )( value >> 8 );  // msb
            byteScratch[ j++ ] = ( byte )( value ); // lsb
        }
        // The whole block is written as 2 * blockLength bytes, high byte first. For example, block
        // 10 with 16384-char blocks lands at byte 10 * 16384 * 2 = 327680.
        getTempStore( );
        // get the offset from the block index ( ie: block 10, 32K buffers becomes offset 10 *  32K)
        long blockoffset = block.blockIndex << ( int ) blockShift;
        // need it in bytes.
        blockoffset *= 2;
        // writes everything in byteScratch
        tempStore.write( blockoffset, byteScratch );
    }

    /**
     * Reverse of writeBlock: it reads 2 * blockLength bytes from the block's offset and rebuilds
     * chars high byte first. byteScratch is shared with writeBlock.
     */
    private void readBlock( Block block ) throws PgDriverException
    {
        if( byteScratch == null )
            byteScratch = new byte[ blockLength * 2 ];

        // get the offset from the block index ( ie: block 10, 32K buffers becomes offset 10 *  32K)
        getTempStore( );
        long blockoffset = block.blockIndex << ( int ) blockShift;
        // need it in bytes.
        blockoffset *= 2;
        tempStore.read( blockoffset, byteScratch ); // reads as much as is in byteScratch

        // build up the char in chars
        int tmp;
        int l = blockLength;
        char[] chars = block.chars;
        int i = 0;
        int j = 0;
        while( l-- > 0 ) // while left to do
        {
            tmp = 0;

            tmp += ( ( byteScratch[ i++ ] & 0xFF ) << 8 );
            tmp |= ( ( byteScratch[ i++ ] & 0xFF ) << 0 );
            chars[ j++ ] = ( char ) tmp;
        }
    }

    private void closeReader( )
    {
        if( activeReader != null )
        {
            try
            {
                activeReader.close( );
                // The field is cleared only when close does not throw.
                activeReader = null;
            }
            catch( IOException e )
            {
            }
        }
    }

    private void closeWriter( )
    {
        if( activeWriter != null )
        {
            try
            {
                activeWriter.close( );
                activeWriter = null;
            }
            catch( IOException e )
            {
            }
        }
    }
}
