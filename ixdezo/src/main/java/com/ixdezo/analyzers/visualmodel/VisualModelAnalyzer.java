/*
 * Loads a stored visual model through DomainObjectStorage and returns the meta model it holds as
 * the analysis result, without using the query. The SourceVisualModel constructor resolves a
 * relative model path against the current project's content directory. The path constructor keeps
 * the file name exactly as given.
 */
package com.ixdezo.analyzers.visualmodel;

import com.ixdezo.analyzers.AnalyzeUtil;
import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.SourceVisualModel;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.diagram.VisualModel;
import com.ixdezo.persistence.DomainObjectStorage;

import java.io.File;

public class VisualModelAnalyzer extends SchemaAnalyzer {
	private String modelFile;

	/**
	 * Main method for testing. Prints the objects of the loaded model.
	 */
	public static void main(String[] args) throws Exception {
		VisualModelAnalyzer analyzer = new VisualModelAnalyzer("test.visualmodel", null);
		Model model = analyzer.analyze(new MetadataQuery());
		AnalyzeUtil.dump(model.getObjects());
	}

	public VisualModelAnalyzer(String file, IAnalyzerProgress progressCallback) {
		super(progressCallback);
		modelFile = file;
	}

	public VisualModelAnalyzer(SourceVisualModel source, IAnalyzerProgress progressCallback) {
		super(progressCallback);
		modelFile = source.getModelFilePath();
		// A relative path such as "diagrams/a.visualmodel" becomes the content directory, the
		// platform separator, then "diagrams/a.visualmodel". An absolute path is kept unchanged.
		if (!new File(modelFile).isAbsolute()) {
			modelFile = Application.getInstance().getCurrentProject().getContentDirectory() + File.separator + modelFile;
		}
	}

	/**
	 * Analyzes a Visual Model.
	 *
	 * @param query The metadata query.
	 * @return The meta model of the stored visual model
	 */
	@Override
	public Model analyze(MetadataQuery query) throws Exception {
		DomainObjectStorage persistence = new DomainObjectStorage(modelFile);
		// The cast requires the stored root object to be a VisualModel; any other type fails with
		// ClassCastException before a result is returned.
		VisualModel model = (VisualModel) persistence.load();
		
		return model.getMetaModel();
	}

}
