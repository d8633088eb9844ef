/*
 * Base for analyzers that turn a configured source into a Model, and factory choosing the concrete
 * analyzer from the source's type. Every analyzer carries a progress callback that is never null
 * after construction.
 */
package com.ixdezo.analyzers;

import com.ixdezo.analyzers.db.DatabaseAnalyzer;
import com.ixdezo.analyzers.enterprisearchitect.EAAnalyzer;
import com.ixdezo.analyzers.visualmodel.VisualModelAnalyzer;
import com.ixdezo.analyzers.xmi.XmiAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.Source;
import com.ixdezo.domain.config.SourceDatabase;
import com.ixdezo.domain.config.SourceEA;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.domain.config.SourceXMI;

public abstract class SchemaAnalyzer {

	private IAnalyzerProgress progressCallback;

	/**
	 * Private, so subclasses must go through the constructor that sets up the callback.
	 */
	@SuppressWarnings("unused")
	private SchemaAnalyzer() {
	}

	/**
	 * A null callback is swapped for one that always returns true, so subclasses can call
	 * getProgressCallback without null checks.
	 */
	public SchemaAnalyzer(IAnalyzerProgress progressCallback) {
		this.progressCallback = progressCallback;
		if (progressCallback == null)
			this.progressCallback = new IAnalyzerProgress() {

				@Override
				public boolean onProgress(boolean activity, float percentageDone) {
					return true;
				}
			};
	}

	public IAnalyzerProgress getProgressCallback() {
		return progressCallback;
	}

	/**
	 * Subclasses must override this; the base version always throws.
	 */
	public Model analyze(MetadataQuery query) throws Exception {
		throw new Exception("Not implemented");
	}

	/**
	 * A null source matches no instanceof test, so it throws the same unsupported-source exception
	 * as an unknown type.
	 */
	public static SchemaAnalyzer getAnalyzer(Source source, IAnalyzerProgress progressCallback) throws Exception {
		SchemaAnalyzer analyzer = null;

		if (source instanceof SourceDatabase) {
			analyzer = new DatabaseAnalyzer((SourceDatabase) source, progressCallback);
		} else if (source instanceof SourceEA) {
			analyzer = new EAAnalyzer((SourceEA) source, progressCallback);
		} else if (source instanceof SourceXMI) {
			analyzer = new XmiAnalyzer((SourceXMI) source, progressCallback);
		} else if (source instanceof SourceVisualModel) {
			analyzer = new VisualModelAnalyzer((SourceVisualModel) source, progressCallback);
		} else
			throw new Exception("Unsupported model source");

		return analyzer;
	}

}
