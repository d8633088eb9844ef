/*
 * Declares ZIP AES decryption: init from password, key strength, salt and verifier; decrypt
 * counted bytes; return final authentication bytes.
 */
package calrarix.keyreplicator.crypto.zip.impl;

import java.util.zip.ZipException;

public interface AESDecrypter {

	public void init(String password, int keyStrength, byte[] salt, byte[] pwdVerifier) throws ZipException;

	public void decrypt(byte[] data, int count);

	public byte[] getFinalAuthentication();
}
