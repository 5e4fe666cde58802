package adobe.jdbc.broker.utilities;

import adobe.jdbc.postgresql.portal.impl.util.LogMessageBuilder;

import com.ellefen.portal.api.LoggerAPI;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.logging.Logger;

/**
 * The broker's log message builder: the JUL LoggerAPI of the portal with the typed pairs and time
 * formats the broker classes use.
 */
public class BrokerLogger extends LogMessageBuilder {

    public BrokerLogger(Logger logger) {
        super(logger);
    }

    public LoggerAPI addIntLogPair(String name, int value) {
        return addLogPair(name, value);
    }

    public LoggerAPI addNumberPair(String name, long value) {
        return addLogPair(name, value);
    }

    /** The list is printed by its own toString, which a synchronized list runs under its lock. */
    public LoggerAPI addListLogPair(String name, List<String> values) {
        return addLogPair(name, values);
    }

    /** Date and time of day (local zone) of an epoch-millisecond value. */
    public static String formatTimestamp(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
    }

    /** Time of day (local zone) of an epoch-millisecond value. */
    public static String formatTime(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toLocalTime().toString();
    }
}
