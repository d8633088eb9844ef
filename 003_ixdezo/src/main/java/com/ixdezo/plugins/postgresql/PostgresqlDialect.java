package com.ixdezo.plugins.postgresql;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;

/**
 * Postgresql dialect.
 *
 */
public class PostgresqlDialect extends Dialect {

	/**
	 * Ctor.
	 */
	public PostgresqlDialect(DialectConfig config) {
		super(config);
	}


	/**
	 * For procedures the base statement is replaced with DROP FUNCTION and the bare name. All
	 * other objects keep the base dialect's statement.
	 */
	@Override
	public String getDropStatement(MetaInfo object) {
		String res = super.getDropStatement(object);
		
		if (object.isProcedure()) {
			StoredProcedureInfo proc = (StoredProcedureInfo) object;
			res = "DROP FUNCTION " + object.getName() + ";" + System.lineSeparator();
			
		}
		return res;
	}


	@Override
	public String getProcedureDefinition(String objectName) throws Exception {
		return "noimpl";
	}

	
}
