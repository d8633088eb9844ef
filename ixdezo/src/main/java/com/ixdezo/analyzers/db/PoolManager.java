/*
 * Keeps one connection provider per connection URL in a process-wide concurrent map, built on
 * first request and reused afterwards; reloadProvider drops a URL's provider so the next request
 * builds a new one.
 */
package com.ixdezo.analyzers.db;

import com.ixdezo.domain.config.DatabaseConnectionDefinition;

import java.util.concurrent.ConcurrentHashMap;

public class PoolManager {
    private static ConcurrentHashMap<String, ConnectionProvider> pools = new ConcurrentHashMap<String, ConnectionProvider>();
    
    /**
     * An invalid new provider is returned as null and not stored, so the next call tries again; in
     * a race, putIfAbsent keeps the first provider and the loser shuts its own down.
     */
    public static ConnectionProvider getConnectionProvider(DatabaseConnectionDefinition db) throws Exception {
        ConnectionProvider provider = pools.get(db.getUrl());
        if (provider == null) {
            provider = new ConnectionProvider(db);
            if (!provider.isValid()) {
                return null;
            }
            ConnectionProvider existing = pools.putIfAbsent(db.getUrl(), provider);
            if (existing != null) {
                provider.shutdown();
                provider = existing;
            }
        }
        return provider;
    }

    public static void reloadProvider(DatabaseConnectionDefinition db) {
        if (db == null || db.getUrl() == null) {
            return;
        }
        ConnectionProvider provider = pools.get(db.getUrl());
        if (provider != null) {
            try {
                provider.shutdown();
            } finally {
                // Runs even when shutdown throws.
                pools.remove(db.getUrl());
            }
        }
    }
    
    public static void shutdown() throws Exception {
        // Providers stay in the map after shutdown.
        for (ConnectionProvider pool:pools.values()) {
            pool.shutdown();
        }
    }
    
    
}
