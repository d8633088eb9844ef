/*
 * Turns text into gzip bytes through UTF-8 and back; decompress reverses compress.
 */
package com.ixdezo.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Compresses text (UTF-8) to gzip bytes and back.
 */
public class Gzip {

	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The gzip stream is closed before bos is read, because closing writes the gzip trailer
		// and reading earlier would give truncated data.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	public static String decompress(byte[] data) throws IOException {
		// Input that is not gzip data makes the GZIPInputStream constructor throw an IOException.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return IOUtils.toString(gzip, StandardCharsets.UTF_8);
		}
	}

}
