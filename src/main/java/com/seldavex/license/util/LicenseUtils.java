/*
 * Static helpers that render byte arrays as dash-grouped upper-case hex codes and parse them back,
 * convert MAC strings to and from bytes, and apply a reversible single-byte XOR.
 */
package com.seldavex.license.util;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;

public class LicenseUtils {
	private static final byte SIMPLE_XOR_KEY = ';';

	public static String byteArrayToCode(byte[] byteSequence, int segmentSize) {
		String hexString = DatatypeConverter.printHexBinary(byteSequence);
		return hexToCode(hexString, segmentSize);		
	}

	public static String hexToCode(String hexString, int segmentSize) {
		// Adds a dash after each full segment unless that segment ends the string, so "ABCDE" with
		// size 2 becomes "AB-CD-E".
		return hexString.replaceAll(String.format("(.{%s})(?!$)",segmentSize), "$1-");
	}

	public static byte[] codeToByteArray(String code) {
		// Reverses byteArrayToCode; an odd number of hex digits makes parseHexBinary throw
		// IllegalArgumentException.
		return DatatypeConverter.parseHexBinary(code.replaceAll("-", ""));
	}
	
	public static byte[] convertMacAddressToByteArray(String macAddress) {
		String[] macAddressParts = macAddress.split("-");

		byte[] macAddressBytes = new byte[6];
		// Needs at least six dash-separated hex parts; "FF" parses to 255, which the cast turns
		// into byte -1.
		for(int i=0; i<6; i++){
			macAddressBytes[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
		}

		return macAddressBytes;
	}

	public static String convertByteArrayToMacAddress(byte[] macAddressBytes) {
		return byteArrayToCode(macAddressBytes, 2);
	}

	/**
	 * Un-sophisticated encoding that just performs XOR operation with a 
	 * predefined key value
	 */
	public static byte[] simpleEncode(byte[] data) {
		// Works on a copy so the caller's array is left unchanged; XOR with the same key twice
		// restores the input, which is why simpleDecode just calls this method.
		byte[] encodedData = ArrayUtils.clone(data);
		for(int i = 0; i < encodedData.length; ++i) {
			encodedData[i] ^= SIMPLE_XOR_KEY;
		}
		return encodedData;
	}

	/**
	 * Just a delegation of simpleEncode
	 */
	public static byte[] simpleDecode(byte[] data) {
		return simpleEncode(data);
	}
}
