/*
 * Declares ZIP AES encryption: init from password and key strength, encrypt counted bytes, then
 * expose salt, password verification and final authentication bytes.
 */
package calrarix.keyreplicator.crypto.zip.impl;

import java.util.zip.ZipException;

public interface AESEncrypter {

    public void init(String password, int keyStrength) throws ZipException;

    public void encrypt(byte[] data, int toCount);

    public byte[] getSalt();

    public byte[] getPwVerification();

	public byte[] getFinalAuthentication();
}
