/*
 * Derives short license codes from a machine's MAC address plus a one-byte tier marker, and checks
 * a license by regenerating the code for each tier and comparing it. The MAC bytes with the tier
 * byte appended go into the shared data field. A chained pipeline then hashes, swaps halves,
 * hashes, reverses quarters and hashes again before reading six bytes out as hex. Because each
 * step rewrites data, generation runs through one synchronized entry point. The class also packs a
 * MAC into dotted decimal pairs and back.
 */
package com.seldavex.license.legacy;

import com.seldavex.common.err.MalformedParameterException;
import com.seldavex.common.util.ByteUtils;
import com.seldavex.common.util.NetUtils;
import com.seldavex.license.util.Sha256;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHA256BasedLicenseGenerator implements LicenseGeneratable {
	/**
	 * Working buffer for the pipeline; each step replaces it, so it only holds meaningful data
	 * during one synchronized generateLicense call.
	 */
	private byte[] data;
	/**
	 * Set by the first getHashed call and never cleared, so postHashCheck only fails on an
	 * instance that has not hashed yet.
	 */
	private boolean postHash = false;
	/**
	 * Public because getTierByte finds these by name with getField, which only sees public fields.
	 */
	public final byte REGULAR_BYTE = 0x7F;
	public final byte DEMO_BYTE    = 0x7E;
	public final byte LIGHT_BYTE   = 0x7D;
	public final byte OEM_BYTE     = 0x7C;

	/**
	 * Matches BYTE_LIST by position; each name resolves to the field NAME + "_BYTE".
	 */
	private final String[] TIER_LIST = {"REGULAR", "DEMO", "LIGHT", "OEM"};
	private final byte[] BYTE_LIST = {
			REGULAR_BYTE, DEMO_BYTE, LIGHT_BYTE, OEM_BYTE
	};

	/**
	 * Positions in the final buffer whose bytes form the license; the largest, 0x1D (29), needs a
	 * buffer of at least 30 bytes.
	 */
	private final int[] indexes = {0x8, 0x1D, 0x1A, 0x7, 0xE, 0x0};
	private static final Logger log = LoggerFactory.getLogger(SHA256BasedLicenseGenerator.class);

	@Override
	public String generateLicense(String mac, String tier) {
		byte wantedLicenseTier = 0;
		try {
			// For example, "demo" resolves to DEMO_BYTE; an unknown name raises
			// NoSuchFieldException and a null name a NullPointerException, and both are reported
			// as unsupported.
			wantedLicenseTier = getTierByte(tier);
		} catch(Exception e) {
			throw new RuntimeException("Unsupported license identifier=["+ tier +"]");  
		}
		return generateLicense(mac, wantedLicenseTier);
	}

	private byte getTierByte(String tierIdentifier) 
			throws IllegalAccessException, NoSuchFieldException {
		// getField only works for public fields
		return getClass().getField(tierIdentifier.toUpperCase() + "_BYTE").getByte(this);
	}

	public String generateLicense(String mac, boolean isDemoLicense) {
		return generateLicense(mac, isDemoLicense? DEMO_BYTE : REGULAR_BYTE);
	}

	/**
	 * Synchronized because initData and the pipeline share the data field, so concurrent calls
	 * would mix their buffers.
	 */
	public synchronized String generateLicense(String mac, byte targetTier) {
		return initData(mac, targetTier).generateLicense();
	}

	@Override
	public boolean validateLicense(String targetLicense) 
			throws SocketException, UnknownHostException {
		String currentMac = NetUtils.getMacAddress();
		boolean checked = false;
		// Tries each tier in turn; checked keeps the last comparison's result, so it is true only
		// after a break.
		for(byte b : BYTE_LIST) {
			if( checked = generateLicense(currentMac, b).equals(targetLicense) ) {
				break;
			}
		}

		if( log.isDebugEnabled() && !checked ) {
			log.debug("mac:{}, license:{}", currentMac, targetLicense);
		}
		return checked;
	}

	@Override
	public boolean isDemo(String targetLicense) 
			throws SocketException, UnknownHostException {
		// Validates first, so a license that matches no tier for this machine throws instead of
		// returning false.
		if( !validateLicense(targetLicense) ){
			throw new RuntimeException("Invalid License");
		}
		String currentMac = NetUtils.getMacAddress();
		String demoLicense = generateLicense(currentMac, DEMO_BYTE);
		return demoLicense.equals(targetLicense);
	}

	@Override
	public String getLicenseTier(String mac, String license) {
		for(String item : TIER_LIST) {
			// Goes through the string overload, so each tier name is resolved by reflection;
			// returns the first match, or null when none matches.
			if( generateLicense(mac, item).equals(license) ) {
				return item;
			}
		}
		return null;
	}

	@Override
	public String encryptMacAddress(String macAddress) {
		String trimmedMacAddress = macAddress;

		// The colon form is turned into dashes, and mixed separators fail the next check; \w also
		// admits non-hex letters, which Integer.parseInt rejects with NumberFormatException.
		if( Pattern.matches("^(\\w{2}:){5}\\w{2}$", trimmedMacAddress) ){
			trimmedMacAddress = trimmedMacAddress.replace(":", "-");
		}

		if( !Pattern.matches("^(\\w{2}-){5}\\w{2}$", trimmedMacAddress) ){
			throw new MalformedParameterException("Invalid Mac Address : " + macAddress);
		}

		String[] elementList = trimmedMacAddress.split("-");
		int packed = 0;
		StringBuilder packedList = new StringBuilder();
		// Each pair of octets becomes high*256+low, so "00:1A:2B:3C:4D:5E" gives 26, 11068 and
		// 19806, joined as "26.11068.19806".
		for(int i = 0; i < elementList.length; ++i) {
			int value = Integer.parseInt(elementList[i], 16); 
			if( (i % 2) != 0 ) { // odd
				packed += value;
				packedList.append(String.valueOf(packed));
				packed = 0;
				if( !(i == elementList.length - 1) ) {
					packedList.append(".");
				}
			} else {
				packed += (value * 256);
			}
		}
		return packedList.toString();
	}

	@Override
	public String decryptEncryptedMacAddress(String encodedString) {
		String[] elementList = encodedString.split("\\.");
		StringBuilder unpackedList = new StringBuilder();
		for(int i = 0; i < elementList.length; ++i) {
			// Splits each number back into octets: 11068/256 = 43 (2b) and 11068%256 = 60 (3c), so
			// the example above decodes to "00-1A-2B-3C-4D-5E".
			int value = Integer.parseInt(elementList[i]);

			unpackedList.append(padZero(Integer.toHexString(value/256)))
						.append("-")
						.append(padZero(Integer.toHexString(value % 256)));
			if( !(i == elementList.length - 1) ) {
				unpackedList.append("-");
			}
		}
		return unpackedList.toString().toUpperCase();
	}

	private String generateLicense(){
		// Runs fifty hashes in all (10, then 20 after swapping halves, then 20 after reversing
		// quarters); the three reshaping steps each require a prior hash.
		return getHashed(10)
				.exchangePositions()
				.getHashed(20)
				.reverseSort()
				.getHashed(20)
				.getIndexedLicense();
	}

	private SHA256BasedLicenseGenerator initData(String mac, byte targetTier) {
		mac = trimmedMac(mac);
		data = ArrayUtils.add(ByteUtils.toBytesFromHexString(mac), targetTier);
		return this;
	}

	private SHA256BasedLicenseGenerator getHashed(int count) {
		postHash = true;
		data = Sha256.hash(data);
		// Hashes exactly count times: count 10 hashes once, recurses with 9, and stops after the
		// call with count 1.
		return count > 1 ? getHashed(--count) : this;
	}

	private SHA256BasedLicenseGenerator exchangePositions() {
		postHashCheck();
		// With a 32-byte hash, the two 16-byte halves swap places.
		byte[] left = Arrays.copyOfRange(data, 0, data.length / 2);
		byte[] right = Arrays.copyOfRange(data, data.length / 2, data.length);
		data = ArrayUtils.addAll(right, left);
		return this;
	}

	private SHA256BasedLicenseGenerator reverseSort() {
		postHashCheck();
		// Reverses the order of the quarters but keeps the byte order inside each one; for 32
		// bytes, bytes 24 to 31 come first.
		byte[] quarter0 = Arrays.copyOfRange(data, 0, data.length / 4);
		byte[] quarter1 = Arrays.copyOfRange(data, data.length / 4, data.length / 2);
		byte[] quarter2 = Arrays.copyOfRange(data, data.length / 2, data.length / 4 * 3);
		byte[] quarter3 = Arrays.copyOfRange(data, data.length / 4 * 3, data.length);
		
		data = ArrayUtils.addAll(ArrayUtils.addAll(quarter3, quarter2),
								 ArrayUtils.addAll(quarter1, quarter0));
		return this;
	}
	
	private String getIndexedLicense() {
		postHashCheck();

		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			builder.append(ByteUtils.toHexString(data[index]).toUpperCase());
			// Puts a dash after the second and fourth bytes, giving three groups of two bytes.
			if( (i + 1) % 2 == 0 && !(i == indexes.length - 1) ) {
				builder.append("-");
			}
		}
		return builder.toString();
	}
	
	private void postHashCheck() {
		if( !postHash ) {
			throw new RuntimeException("This action may be taken AFTER getHashed() invocation.");
		}
	}
	
	private String padZero(String hexNumber) {
		if( hexNumber.length() > 1 ) {
			return hexNumber;
		} else {
			// Prepends zeros until the string has at least two characters, so "a" becomes "0a".
			return padZero("0" + hexNumber);
		}
	}
	
	private String trimmedMac(String macAddress) {
		// Strips separators so that "00-1a-2b-3c-4d-5e" and "001A2B3C4D5E" yield the same license.
		String mac = macAddress.replaceAll("[-:]", "").toUpperCase();
		if( !mac.matches("^[A-Z0-9]{12}$") ) {
			throw new RuntimeException("Invalid Mac Address : " + macAddress); 
		}
		return mac;
	}
}
