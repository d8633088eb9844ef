/*
 * Declares the application's service layer: product name and version strings, loading dialect
 * configurations by dialect name and version, reading and storing global settings, comparing two
 * models, and walking a model with a MetaObjectIteration callback. Each of the non-string methods
 * declares that it may throw any Exception.
 */
package com.ixdezo.services;

import com.ixdezo.domain.ComparisonResult;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.MetaObjectIteration;

import java.util.List;

public interface IAppServices {
	String getAppName();
	String getVersionNumberAndPatch();
	String getVersionNumberSemantic();
	String getProductNameAndVersion();
	String getVersionString();
	
	List<DialectConfig> getDialectConfigs() throws Exception;
	DialectConfig getDialectConfig(String dialectName, String version) throws Exception;
	
	GlobalSettings openSettings() throws Exception;
	GlobalSettings putSettings(GlobalSettings settings) throws Exception;
	
	ComparisonResult compare(Model modelA, Model modelB) throws Exception;

	void iterateModel(Model model, MetaObjectIteration iteration) throws Exception;
}
