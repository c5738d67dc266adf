/*
 * Returns the 32-byte SHA-256 digest of the given bytes through Commons Codec.
 */
package com.seldavex.license.util;

import org.apache.commons.codec.digest.DigestUtils;

public class Sha256 {
	public static byte[] hash(byte[] data) {
		return DigestUtils.sha256(data);
	}
}
