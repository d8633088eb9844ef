package calrarix.keyreplicator.crypto.zip.impl;

/**
 * This interface contains some constants used for ZIP files. 
 * 
 * 
 * Various constants used for headers in Zip files
 */
public interface ZipConstants {


	/** local file header signature */
	long LOCSIG = 0x4034b50;

	/** extra local header signature */
	long EXTSIG = 0x8074b50;

	/** central directory header signature */
	long CENSIG = 0x2014b50;

	/** end of central dir signature (EOCD) */
	long ENDSIG = 0x6054b50;

}
