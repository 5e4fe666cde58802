package adobe.jdbc.postgresql.postcore.wire;

/**
 * Defines how protocol messages are buffered and flushed to the connection.
 */
public enum WriteMode {
    /**
     * Directly writes protocol messages to the output stream.
     */
    DEFAULT(new DirectWriteStrategy()),

    /**
     * Buffers protocol messages and writes them asynchronously to the output stream.
     */
    PARALLEL(null) {
        // PARALLEL builds a new strategy on every call, because each one owns a thread and a
        // buffer pool. DEFAULT shares one instance, which holds no state of its own.
        @Override
        public WriteStrategy getStrategy(MessageWriter message) {
            return new ParallelWriteStrategy(message);
        }
    };

    private final WriteStrategy strategy;

    WriteMode(WriteStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * For DEFAULT the message is ignored and the shared strategy is returned.
     */
    public WriteStrategy getStrategy(MessageWriter message) {
        return strategy;
    }
}
