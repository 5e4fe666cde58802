package com.ellefen.portal.api;

/**
 * The kind of host a driver's UI serves.
 */
public enum Caller
{
	JDBC,
	ODBC
}
