/*
 * Storage engine names offered by the table editor's engine drop-down; the empty default entry
 * stands for no explicit engine.
 */
package com.ixdezo.plugins.mysql;

/**
 * Some useful MySql constants, such as the supported MySql engines.
 */
public interface MySqlConstants {
	public static final String ENGINE_DEFAULT = "";
	public static final String ENGINE_INNODB = "InnoDB";
	public static final String ENGINE_MYISAM = "MyISAM";
	public static final String ENGINE_MERGE = "MERGE";
	public static final String ENGINE_MEMORY = "MEMORY";
	public static final String ENGINE_BDB = "BDB";
	public static final String ENGINE_FEDERATED = "FEDERATED";
	public static final String ENGINE_ARCHIVE = "ARCHIVE";
	public static final String ENGINE_CSV = "CSV";
	public static final String ENGINE_BLACKHOLE = "BLACKHOLE";
}
