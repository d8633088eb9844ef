/*
 * Progress callback taking an activity flag and percentage completed.
 */
package com.ixdezo.analyzers;

public interface IAnalyzerProgress {
	boolean onProgress(boolean activity, float percentageDone);
}
