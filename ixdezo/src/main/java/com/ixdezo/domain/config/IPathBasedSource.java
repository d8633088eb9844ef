/*
 * Lets a source expose the path string it is located by.
 */
package com.ixdezo.domain.config;

public interface IPathBasedSource {
	String getPath();
}
