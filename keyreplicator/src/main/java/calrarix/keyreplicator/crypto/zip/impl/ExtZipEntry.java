package calrarix.keyreplicator.crypto.zip.impl;

import java.util.zip.ZipEntry;

/**
 * An entry of an encrypted zip file, as listed by AesZipFileDecrypter; keeps the winzipaes entry
 * it was listed from.
 */
public class ExtZipEntry extends ZipEntry {

	private final de.idyl.winzipaes.impl.ExtZipEntry entry;

	public ExtZipEntry(de.idyl.winzipaes.impl.ExtZipEntry entry) {
		super(entry);
		this.entry = entry;
	}

	public de.idyl.winzipaes.impl.ExtZipEntry getEntry() {
		return entry;
	}
}
