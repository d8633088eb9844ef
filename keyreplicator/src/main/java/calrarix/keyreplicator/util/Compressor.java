/*
 * Builds zip archives of a list of files, either AES-encrypted with the Replicator's password
 * through AesZipFileEncrypter or plain through ZipOutputStream. Each entry is named by the file's
 * bare name. main times both methods on one baseline directory.
 */
package calrarix.keyreplicator.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import calrarix.keyreplicator.core.Replicator;
import calrarix.keyreplicator.crypto.zip.AesZipFileEncrypter;
import calrarix.keyreplicator.crypto.zip.impl.AESEncrypterBC;

import org.apache.commons.io.FileUtils;

public class Compressor {
	/**
	 * Copy buffer size in bytes for the unencrypted archive.
	 */
	final static int BUFFER = 1024;

	public void compress(String destFile, File[] files) throws Exception {

		File zipFile = new File(destFile);

        AESEncrypterBC encrypter = new AESEncrypterBC();

        AesZipFileEncrypter encZip = new AesZipFileEncrypter(zipFile, encrypter);
        try {
        for (File file : files) {

            // Each file is stored under its bare name and encrypted with the shared password.
            encZip.add(file, file.getName(), Replicator.getEncryptPassword());

		}
        } catch (Exception ex) {
            // The originals stay in outbound, so a partial archive would be sent beside the full one.
            try {
                // Closing first releases the archive file before it is deleted; a close failure is
                // ignored so the original error survives.
                encZip.close();
            } catch (Exception ignored) {
            }
            zipFile.delete();
            // The first failure is rethrown after cleanup.
            throw ex;
        }
		encZip.close();


	}

    public static void main(String[] args) throws Exception {
        Compressor c = new Compressor();
        // A null extension filter with false lists every file in the directory, without
        // subdirectories.
        Collection<File> files = FileUtils.listFiles(new File(Replicator.getBaseDirectory() + "replication\\Enhet\\baseline"), null, false);
        File[] fileArray = files.toArray(new File[files.size()]);
        long start = System.currentTimeMillis();
        c.compress("enc.zip", fileArray);
        long end = System.currentTimeMillis();
        // Elapsed milliseconds divided by 1000.0: 2350 ms prints "2.35".
        System.out.printf("Encrypted: %,.2f seconds\n", (end - start) / 1000.0) ;

        start = System.currentTimeMillis();
        c.compressNoEncryption("enc-no.zip", fileArray);
        end = System.currentTimeMillis();
        System.out.printf("Unencrypted: %,.2f seconds\n", (end - start) / 1000.0) ;

    }


    public void compressNoEncryption(String destFile, File[] files) throws Exception {
		byte buf[] = new byte[BUFFER];

		FileOutputStream fos = new FileOutputStream(destFile);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		ZipOutputStream out = new ZipOutputStream(bos);
		try {

            for (File file : files) {

				// Backslashes become forward slashes, the separator zip entry names use.
				out.putNextEntry(new ZipEntry(file.getName().replace('\\', '/')));

				FileInputStream in = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(in);

				try {
				int len;
				// Copies the file in chunks of at most BUFFER bytes until read stops returning
				// data.
				while ((len = bin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				} finally {
				in.close();
				bin.close();
				}

				out.closeEntry();
			}
			out.close();

		} finally {
			try {
				// Close errors are printed rather than thrown, so an exception from the loop is
				// the one the caller sees.
				out.close();
				fos.close();
			} catch (Exception ex) {
                System.out.println(ex);
			}
		}
	}


}
