package com.ellefen.portal.api;

/**
 * A problem found in a driver's configuration.
 */
public interface IssueAPI
{
}
