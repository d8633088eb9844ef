package calrarix.keyreplicator.crypto.zip;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import calrarix.keyreplicator.crypto.zip.impl.AESEncrypter;

/**
 * Writes a zip file whose entries are WinZip AES encrypted, through the winzipaes library.
 */
public class AesZipFileEncrypter {

	private final de.idyl.winzipaes.AesZipFileEncrypter delegate;

	public AesZipFileEncrypter(File zipFile, final AESEncrypter encrypter) throws IOException {
		delegate = new de.idyl.winzipaes.AesZipFileEncrypter(zipFile, new de.idyl.winzipaes.impl.AESEncrypter() {
			public void init(String password, int keyStrength) throws ZipException {
				encrypter.init(password, keyStrength);
			}

			public void encrypt(byte[] data, int toCount) {
				encrypter.encrypt(data, toCount);
			}

			public byte[] getSalt() {
				return encrypter.getSalt();
			}

			public byte[] getPwVerification() {
				return encrypter.getPwVerification();
			}

			public byte[] getFinalAuthentication() {
				return encrypter.getFinalAuthentication();
			}
		});
	}

	/**
	 * Adds the file under the given entry name, encrypted with the password.
	 */
	public void add(File file, String pathForEntry, String password) throws IOException {
		delegate.add(file, pathForEntry, password);
	}

	public void close() throws IOException {
		delegate.close();
	}
}
