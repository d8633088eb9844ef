package com.ixdezo.domain.xmi;

/**
 * Represents role directions of an XmiAssociation
 * 
 */
public enum XmiDirection {
	/**
	 * Invalid is declared first, so its ordinal is 0.
	 */
	Invalid, SrcDst, DstSrc, BiDirectional
}
