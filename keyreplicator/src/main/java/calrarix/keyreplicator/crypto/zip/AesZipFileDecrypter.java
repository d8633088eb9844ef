/*
 * Wraps the winzipaes decrypter in this package's own types. The constructor adapts the given
 * AESDecrypter into the library's interface by forwarding each call. getEntryList wraps each
 * library entry in an ExtZipEntry, and extractEntry unwraps it through getEntry before handing it
 * back to the library. close releases the library's reader.
 */
package calrarix.keyreplicator.crypto.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import calrarix.keyreplicator.crypto.zip.impl.AESDecrypter;
import calrarix.keyreplicator.crypto.zip.impl.ExtZipEntry;

/**
 * Reads a zip file whose entries are WinZip AES encrypted, through the winzipaes library.
 */
public class AesZipFileDecrypter {

	private final de.idyl.winzipaes.AesZipFileDecrypter delegate;

	public AesZipFileDecrypter(File zipFile, final AESDecrypter decrypter) throws IOException {
		// Each library call goes to the decrypter passed in, so its state lives in that object.
		delegate = new de.idyl.winzipaes.AesZipFileDecrypter(zipFile, new de.idyl.winzipaes.impl.AESDecrypter() {
			public void init(String password, int keyStrength, byte[] salt, byte[] pwdVerifier) throws ZipException {
				decrypter.init(password, keyStrength, salt, pwdVerifier);
			}

			public void decrypt(byte[] data, int count) {
				decrypter.decrypt(data, count);
			}

			public byte[] getFinalAuthentication() {
				return decrypter.getFinalAuthentication();
			}
		});
	}

	public List<ExtZipEntry> getEntryList() throws IOException, ZipException {
		// A new list is built on every call; the entries keep the library entries they wrap.
		List<ExtZipEntry> res = new ArrayList<ExtZipEntry>();
		for (de.idyl.winzipaes.impl.ExtZipEntry entry : delegate.getEntryList()) {
			res.add(new ExtZipEntry(entry));
		}
		return res;
	}

	/**
	 * Decrypts the entry into outFile; a wrong password ends in a ZipException.
	 */
	public void extractEntry(ExtZipEntry zipEntry, File outFile, String password)
			throws IOException, ZipException, DataFormatException {
		// The entry must come from getEntryList, since only that path fills getEntry.
		delegate.extractEntry(zipEntry.getEntry(), outFile, password);
	}

	public void close() throws IOException {
		delegate.close();
	}
}
