package com.ellefen.portal.api;

/**
 * A connection a driver keeps for its UI's execute requests.
 */
public interface CachedConnectionAPI
{
}
