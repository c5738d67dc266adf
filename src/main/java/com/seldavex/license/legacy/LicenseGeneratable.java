/*
 * Contract of the legacy scheme: licenses come from a MAC address and a tier string and are
 * checked against the host or a given MAC, and MAC addresses can be encrypted and decrypted on
 * their own. validateLicense and isDemo declare network exceptions because they read the host MAC.
 */
package com.seldavex.license.legacy;

import java.net.SocketException;
import java.net.UnknownHostException;

public interface LicenseGeneratable {

    String generateLicense(String mac, String level);

    boolean validateLicense(String licenseString) throws SocketException, UnknownHostException;

    boolean isDemo(String licenseString) throws SocketException, UnknownHostException;

    String encryptMacAddress(String macAddress);

    String decryptEncryptedMacAddress(String encryptedMacAddress);

    String getLicenseTier(String mac, String license);

}
