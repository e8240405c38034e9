/*
 * Reads an input stream into a String.
 */
package com.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtil {
	/** The whole stream read as UTF-8 text. */
	public static String getInputStreamStr2(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads 4096-byte chunks until read returns -1. Decoding once at the end keeps a multibyte
		// UTF-8 character that is split across two chunks intact.
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
