package calrarix.keyreplicator.crypto.zip.impl;

import java.util.zip.ZipException;

/**
 * WinZip AES decryption with BouncyCastle; hands every call on to the winzipaes library.
 */
public class AESDecrypterBC implements AESDecrypter {

	private final de.idyl.winzipaes.impl.AESDecrypterBC delegate = new de.idyl.winzipaes.impl.AESDecrypterBC();

	public void init(String password, int keyStrength, byte[] salt, byte[] pwdVerifier) throws ZipException {
		delegate.init(password, keyStrength, salt, pwdVerifier);
	}

	public void decrypt(byte[] data, int count) {
		delegate.decrypt(data, count);
	}

	public byte[] getFinalAuthentication() {
		return delegate.getFinalAuthentication();
	}
}
