/*
 * Describes a label, handled exactly like a button definition but read from a label element.
 */
package com.ixdezo.gui.widgets.ribbon.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value="label")
public class ConfLabel extends ConfButton {

}
