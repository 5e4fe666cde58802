package com.ellefen.portal.api;

import java.util.logging.Level;

/**
 * A log message built in steps, then logged at a level: startLogMessage, addText and addLogPair
 * append, log writes the message and starts the next one empty.
 */
public interface LoggerAPI
{
	public boolean isLoggable(Level level);
	public boolean isSevereLoggable();
	public boolean isWarningLoggable();
	public boolean isInfoLoggable();
	public boolean isConfigLoggable();
	public boolean isFineLoggable();
	public boolean isFinerLoggable();
	public boolean isFinestLoggable();

	public LoggerAPI startLogMessage();
	public LoggerAPI startLogMessage(String text);
	public LoggerAPI addText(String text);
	public LoggerAPI addLogPair(String name, Object value);
	public LoggerAPI addException(Throwable t, boolean withStack);

	public void log(Level level, String where);
	public void log(Level level, String where, Throwable t);
}
