package com.ixdezo.api;

/**
 * Interface for accessing information about the instanced app version.
 *
 */
public interface ApplicationVersion
{
}
