/*
 * Marks a no-argument method whose returned collection TreeIterator walks as children.
 */
package com.ixdezo.gui.util.iterator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Sublist {
}
