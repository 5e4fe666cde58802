package adobe.jdbc.postgresql.portal.impl.util;

import com.ellefen.portal.api.LoggerAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A LoggerAPI over java.util.logging: the message is built in a buffer (text and name=value pairs,
 * separated by spaces) and written by log, which empties the buffer.
 */
public class LogMessageBuilder implements LoggerAPI
{
	protected final Logger logger;
	protected final StringBuilder message = new StringBuilder();

	public LogMessageBuilder(Logger logger)
	{
		this.logger = logger;
	}

	@Override public boolean isLoggable(Level level) { return logger.isLoggable(level); }
	@Override public boolean isSevereLoggable() { return isLoggable(Level.SEVERE); }
	@Override public boolean isWarningLoggable() { return isLoggable(Level.WARNING); }
	@Override public boolean isInfoLoggable() { return isLoggable(Level.INFO); }
	@Override public boolean isConfigLoggable() { return isLoggable(Level.CONFIG); }
	@Override public boolean isFineLoggable() { return isLoggable(Level.FINE); }
	@Override public boolean isFinerLoggable() { return isLoggable(Level.FINER); }
	@Override public boolean isFinestLoggable() { return isLoggable(Level.FINEST); }

	@Override
	public LoggerAPI startLogMessage()
	{
		message.setLength(0);
		return this;
	}

	@Override
	public LoggerAPI startLogMessage(String text)
	{
		return startLogMessage().addText(text);
	}

	@Override
	public LoggerAPI addText(String text)
	{
		if (message.length() > 0) {
			message.append(' ');
		}
		message.append(text);
		return this;
	}

	@Override
	public LoggerAPI addLogPair(String name, Object value)
	{
		return addText(name + '=' + value);
	}

	@Override
	public LoggerAPI addException(Throwable t, boolean withStack)
	{
		if (!withStack) {
			return addText(String.valueOf(t));
		}
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w, true));
		return addText(w.toString());
	}

	@Override
	public void log(Level level, String where)
	{
		logger.log(level, take(where));
	}

	@Override
	public void log(Level level, String where, Throwable t)
	{
		logger.log(level, take(where), t);
	}

	/** where, then the buffered message; empties the buffer. */
	private String take(String where)
	{
		String text = message.length() == 0 ? where : where + ": " + message;
		message.setLength(0);
		return text;
	}
}
