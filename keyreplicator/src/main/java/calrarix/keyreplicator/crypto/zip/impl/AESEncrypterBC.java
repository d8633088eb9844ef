/*
 * Adapts the library's BouncyCastle encrypter to this package's AESEncrypter interface; each
 * method forwards to one delegate that is created with the instance.
 */
package calrarix.keyreplicator.crypto.zip.impl;

import java.util.zip.ZipException;

/**
 * WinZip AES encryption with BouncyCastle; hands every call on to the winzipaes library.
 */
public class AESEncrypterBC implements AESEncrypter {

	/**
	 * One delegate per instance, so salt, verification and authentication come from this object's
	 * init.
	 */
	private final de.idyl.winzipaes.impl.AESEncrypterBC delegate = new de.idyl.winzipaes.impl.AESEncrypterBC();

	public void init(String password, int keyStrength) throws ZipException {
		delegate.init(password, keyStrength);
	}

	public void encrypt(byte[] data, int toCount) {
		delegate.encrypt(data, toCount);
	}

	public byte[] getSalt() {
		return delegate.getSalt();
	}

	public byte[] getPwVerification() {
		return delegate.getPwVerification();
	}

	public byte[] getFinalAuthentication() {
		return delegate.getFinalAuthentication();
	}
}
