package com.ellefen.portal.api;

import java.util.UUID;

/**
 * The objects a servlet binds to a session to clean up its debug recording.
 */
public interface DriverServletListener
{
	public UUID getDebugRecordId();
	public String getLoggerName();
}
