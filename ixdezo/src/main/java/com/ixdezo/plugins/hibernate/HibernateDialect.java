/*
 * Dialect with no behaviour of its own; it passes its configuration straight to the base Dialect.
 */
package com.ixdezo.plugins.hibernate;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;

public class HibernateDialect extends Dialect {
    
	public HibernateDialect(DialectConfig config) {
        super(config);
	}
	
}
