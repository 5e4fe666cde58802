package com.ellefen.portal.api;

/**
 * A driver's configuration properties, for the UI's configuration manager.
 */
public interface PropertiesAPI
{
}
