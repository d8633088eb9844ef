package com.ixdezo.analyzers.db;

import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.DatabaseConnectionDefinition;
import com.ixdezo.domain.metamodel.TableInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/* Keeps the analyzed metadata model of each database connection in memory, keyed by the
 connection URL. A single table can be reloaded into the cached model with reloadTable.
 */
public class MetadataCache {

    /**
     * Keyed by URL, so definitions with the same URL share one entry.
     */
    private static ConcurrentHashMap<String, Model> cache = new ConcurrentHashMap<String, Model>();
    private static ConcurrentSkipListSet<String> inProgress = new ConcurrentSkipListSet<String>();

    public static boolean isCached(DatabaseConnectionDefinition dbconfig) {
        return cache.containsKey(dbconfig.getUrl());
    }

    public static Model get(DatabaseConnectionDefinition dbconfig) throws Exception {
        return get(dbconfig, false, null);
    }

    /**
     * Waits and returns the cached model when the URL is being analyzed, or when a model is cached
     * and no reload is asked. Polling runs every 500 ms with no time limit. Otherwise a full
     * analysis runs, and analyze stores its own result in the cache.
     */
    public static Model get(DatabaseConnectionDefinition dbconfig, boolean reload, IAnalyzerProgress progress) throws Exception {
        Model model = null;
        if (dbconfig.getUrl() != null) {
            model = cache.get(dbconfig.getUrl());
        }
        if ((dbconfig.getUrl() != null && inProgress.contains(dbconfig.getUrl()))
                || (model != null && !reload)) { // already loading, or cached and no reload requested
            // Wait for the completion of the progress and get the model
            while (inProgress.contains(dbconfig.getUrl())) { // if in progress, wait.
                Thread.sleep(500); // sleep for 500  milliseconds
            }
            model = cache.get(dbconfig.getUrl());
        } else {
            if (!inProgress.add(dbconfig.getUrl())) { // another caller started the analysis, wait for it
                while (inProgress.contains(dbconfig.getUrl())) {
                    Thread.sleep(500); // sleep for 500  milliseconds
                }
                return cache.get(dbconfig.getUrl());
            }

            try {
                // The URL is marked atomically before the analyzer is built; the finally clears the
                // mark when the constructor or the analysis fails.
                SchemaAnalyzer analyzer = new DatabaseAnalyzer(dbconfig, progress);
                model = analyzer.analyze(new MetadataQuery());
            } finally {
                inProgress.remove(dbconfig.getUrl()); //remove from progress no matter succeed or throws an exception
            }
        }
        return model;

    }

    public static void update(DatabaseConnectionDefinition dbconfig, Model model) {
        cache.put(dbconfig.getUrl(), model);
    }

    /**
     * Analyzes only the table matching newName and swaps it into the cached model in place of
     * originalName. Returns null and leaves the model unchanged when nothing is found.
     */
    public static TableInfo reloadTable(DatabaseConnectionDefinition dbconfig, String originalName, String newName) throws Throwable {
        SchemaAnalyzer analyzer = new DatabaseAnalyzer(dbconfig, null);
        Model existingModel = get(dbconfig);
        MetadataQuery query = new MetadataQuery(newName);
        while (!inProgress.add(dbconfig.getUrl())) { // wait for a running analysis of this URL
            Thread.sleep(500); // sleep for 500  milliseconds
        }
        Model tableModel;
        try {
            tableModel = analyzer.analyze(query);
            // analyze caches what it read, here the one table: the full model goes back in
            update(dbconfig, existingModel);
        } finally {
            inProgress.remove(dbconfig.getUrl());
        }
        TableInfo table = null;
        if (tableModel.getObjects().size() > 0) {
            table = (TableInfo) tableModel.getObjects().iterator().next();
            existingModel.removeObject(originalName);
            existingModel.addObject(table);
        }
        return table;

    }
}
