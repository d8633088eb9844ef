package com.ixdezo.api.plugins;

/**
 * Base interface implemented by all plugins.
 * 
 *
 */
public interface IPlugin {
     
    /**
     * Should return the major block of this plugins version number.
     * 
     * @return
     */
    public int getPluginVersionMajor();
    
    /**
     * Should return the minor block of this plugins version number.
     * 
     * @return
     */
    public int getPluginVersionMinor(); 
    
}
