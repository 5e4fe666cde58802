package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Buffers protocol messages and writes them asynchronously to the output stream.
 */
public class ParallelWriteStrategy implements WriteStrategy {
    /**
     * Pool of byte buffers shared with the writer thread. takeBuffer blocks while the pool is
     * empty, which throttles the producer to the writer's pace.
     */
    private BlockingQueue<byte[]> freeBuffers;
    private WriterThread writerThread;
    private boolean started = false;

    /**
     * Creates three pool buffers of bufferSizeKb * 1024 bytes each, for example 16 * 1024 = 16384
     * bytes. The writer thread is created here but started only by the first bufferMessage call.
     */
    public ParallelWriteStrategy(MessageWriter message) {
        // The message's own first buffer is also returned to this queue by the writer thread, so
        // up to four buffers can end up here.
        freeBuffers = new LinkedBlockingQueue<>(4);
        int sizeBytes = message.protocolConnection.bufferSizeKb * 1024;
        freeBuffers.offer(new byte[sizeBytes]);
        freeBuffers.offer(new byte[sizeBytes]);
        freeBuffers.offer(new byte[sizeBytes]);
        writerThread = new WriterThread(freeBuffers, message.protocolConnection);
    }

    /**
     * Single consumer that writes queued chunks to the socket in order. It runs once per strategy
     * instance and ends on END_MARKER or on the first failure.
     */
    static class WriterThread extends Thread {
        private final BlockingQueue<WriteChunk> pendingChunks;
        private final BlockingQueue<byte[]> freeBuffers;
        private ProtocolConnection connection = null;
        /**
         * Set only by the writer thread when a write fails. The producer sees it on its next
         * enqueue call.
         */
        private volatile SQLException writeError = null;

        /**
         * Constructor.
         * @param freeBuffers   queue of free byte buffers
         * @param connection    connection whose socket receives the data
         */
        WriterThread(BlockingQueue<byte[]> freeBuffers, ProtocolConnection connection) {
            this.freeBuffers = freeBuffers;
            this.pendingChunks = new LinkedBlockingQueue<>(4);
            this.connection = connection;
        }

        /**
         * Main loop that writes the data from a queue of full byte buffers
         * to the output stream, then returns used buffers to a free buffer queue.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    WriteChunk chunk = pendingChunks.take();
                    // The sentinel is matched by identity. Any other empty chunk is written like
                    // normal data.
                    if (chunk == WriteChunk.END_MARKER) {
                        return;
                    }

                    // The stream is looked up for every chunk rather than once.
                    OutputStream outStream = connection.socket.getOutputStream();
                    byte[] data = chunk.getData();
                    outStream.write(data, 0, chunk.getLength());
                    outStream.flush();
                    // A buffer goes back to the pool only after its bytes are written, so the
                    // producer cannot overwrite data that is still being sent.
                    freeBuffers.put(data);
                }

            } catch (InterruptedException e1) {
                // Restores the interrupt flag. The thread then ends without recording a
                // writeError.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // After a failure the loop has ended and no further chunks are taken from the
                // queue.
                writeError = connection.exceptions.fromDriverException(
                        new PgDriverException(
                                e,
                                1018,
                                e.getMessage()));
                // Wake a producer waiting in takeBuffer so that its next enqueue reports the error.
                freeBuffers.offer(new byte[connection.bufferSizeKb * 1024]);
            }
        }

        /**
         * Puts a full buffer on the write queue, waking the writer
         * thread if it is waiting.  It is assumed the thread has
         * already been started.
         *
         * @param chunk The buffer to write to the stream.
         * @throws SQLException if the writer thread failed or the wait was interrupted
         */
        public void enqueue(WriteChunk chunk) throws SQLException {
            // Check for exceptions thrown in the writer thread.
            if (writeError != null) {
                // A failure from an earlier chunk is reported before this chunk is queued.
                throw writeError;
            }

            try {
                // Add to the full buffer queue.
                // The BlockingQueue will make the writer thread
                // awaken if it is napping.
                pendingChunks.put(chunk);

            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
                throw connection.exceptions.createException(1000);
            }
        }
    }

    /**
     * A buffer plus the number of valid bytes in it. The buffer can be larger than length.
     */
    static class WriteChunk {
        private final byte[] data;
        private final int length;

        /**
         * Shared sentinel that tells the writer thread to stop. It carries no data.
         */
        public static final WriteChunk END_MARKER = new WriteChunk(new byte[0], 0);

        public WriteChunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Adds a protocol message into the buffer to be written by the
     * writer thread.
     */
    @Override
    public void bufferMessage(MessageWriter message) throws SQLException {
        // The thread starts lazily, so a flush with nothing buffered can bypass it entirely.
        if (!started) {
            writerThread.start();
            started = true;
        }

        // The length must be filled in before the enqueue, because the buffer belongs to the
        // writer thread afterwards.
        writeLength(message);

        // Hand the filled buffer over to the writer thread; a fresh
        // buffer is taken for the next message below.
        int expectedLength = message.position;
        // Ownership of this buffer passes to the writer thread. setMessageType below replaces
        // message.buffer with one taken from the pool.
        byte[] nextWriteBuffer = message.buffer;
        writerThread.enqueue(new WriteChunk(nextWriteBuffer, expectedLength));

        // Get another buffer from the pool.
        // If all the buffers in the pool are in use, then takeBuffer
        // will wait for a buffer to be returned to the pool.
        // This essentially throttles the flow of  data to ensure  the
        // writer thread has adequate time to write the data.
        setMessageType('d', message);
    }

    /**
     * Flushes the protocol message buffer by handing it to the writer
     * thread, signalling the thread to finish and waiting for it to end.
     * If the writer thread was never started, the message is written
     * directly.
     */
    @Override
    public void flushMessage(MessageWriter message) throws SQLException {
        // Without a running thread, the message is written synchronously through the direct
        // strategy.
        if (!started) {
            WriteMode.DEFAULT.getStrategy(message).flushMessage(message);
        } else {
            try {
                // The final message goes through the same queue, so it is written after all
                // earlier chunks.
                bufferMessage(message);

                // Signal the writer thread to terminate and wake it
                // up if it is napping.
                writerThread.enqueue(WriteChunk.END_MARKER);
                // Waits until the writer thread has drained the queue up to END_MARKER, or has
                // stopped on an error.
                writerThread.join();
                if (writerThread.writeError != null) {
                    throw writerThread.writeError;
                }

            } catch (InterruptedException e3) {
                Thread.currentThread().interrupt();
                throw message.protocolConnection.exceptions.fromDriverException(
                        new PgDriverException(
                                e3,
                                1018,
                                e3.getMessage()));
            }
        }
    }

    /**
     * Takes a fresh pool buffer and writes the header for the next message. Only copy-data
     * messages are accepted; any other type raises error 1000.
     */
    private void setMessageType(char type, MessageWriter message) throws SQLException {
        message.buffer = takeBuffer(message);

        switch (type){
            case ProtocolConstants.MSG_COPY_DATA:
                message.buffer[0] = (byte) type;
                message.lengthOffset = 1;
                // 5 is one type byte plus four bytes reserved for the length, so data starts at
                // index 5.
                message.position = 5;
                break;
            default:
                throw message.protocolConnection.exceptions.createException(1000);
        }
    }

    /**
     * Internal method: takes a buffer off of a freeBuffers queue for
     * use inside a protocol message.  If the queue is empty, this method
     * blocks until a buffer comes available.
     * @return  an unused byte buffer from the free buffer queue.
     */
    private byte[] takeBuffer(MessageWriter message) throws SQLException {
        byte[] buffer;

        try {
                // Get an unused buffer from the free buffer queue,
                // blocking until one comes back from the write thread
                // if none are immediately available.
                buffer  = freeBuffers.take();

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw message.protocolConnection.exceptions.fromDriverException(
                    new PgDriverException(
                            e,
                            1018,
                            e.getMessage()));
        }

        return buffer;
    }

    /**
     * Writes the message length as four big-endian bytes at lengthOffset. The count includes the
     * length field itself but not the type byte. For example, position 105 and lengthOffset 1
     * give 104, written as 00 00 00 68.
     */
    private void writeLength(MessageWriter message) {
        // Calculate the length sum and write it to the start of buffer.
        int offset = message.lengthOffset;
        int dataLength = message.position - offset;

        message.buffer[offset]     = (byte)(dataLength >> 24);
        message.buffer[offset + 1] = (byte)(dataLength >> 16);
        message.buffer[offset + 2] = (byte)(dataLength >> 8);
        message.buffer[offset + 3] = (byte) dataLength;
    }
}
