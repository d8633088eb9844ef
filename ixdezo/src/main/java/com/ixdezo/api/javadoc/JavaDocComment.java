/*
 * Maps a "comment" element. Its description child becomes the text returned by getDescription.
 */
package com.ixdezo.api.javadoc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("comment")
public class JavaDocComment {

	private String description;

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

}
