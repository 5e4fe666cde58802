package com.ellefen.portal.api;

/**
 * Constants shared by the UI's request handlers.
 */
public interface ConstantsAPI
{
}
