/*
 * Front for the legacy schemes. It picks LegacyLicenseGenerator for a null version or version 1
 * and SHA256BasedLicenseGenerator for any other single digit, normalizes MAC addresses before
 * generating or encrypting, and delegates the rest. Static helpers issue and read time-limited
 * activation codes: the byte form of the current time with its first two bytes replaced by a
 * random byte and an hour count, then bit-mirrored and printed as dash-separated groups of four
 * hex digits.
 */
package com.seldavex.license.legacy;

import com.seldavex.common.util.ByteUtils;
import com.google.gson.JsonObject;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

public class LicenseService {

    private LicenseGeneratable generator;

    public LicenseService() {
        this.generator = new LegacyLicenseGenerator();
    }

    public LicenseService(LicenseGeneratable generator) {
        this.generator = generator;
    }

    public static LicenseService provide(String licenseVersion)
    {
        // A null version falls back to LegacyLicenseGenerator; "lv1" does too, and "lv0" or "lv2"
        // to "lv9" get the SHA-256 generator.
        if (licenseVersion == null) return new LicenseService();

        if (!licenseVersion.matches("lv[0-9]{1}")) {
            throw new RuntimeException("Invalid license version detected : " + licenseVersion );
        }

        int version = Integer.parseInt(licenseVersion.substring(2));

        return new LicenseService(properGenerator(version));
    }

    private static LicenseGeneratable properGenerator(int version) {

        switch (version) {
            case 1:
                return new LegacyLicenseGenerator();
            default:
                return new SHA256BasedLicenseGenerator();
        }
    }

    public String generateLicense(JsonObject licenseJson) {
        String mac = licenseJson.get("mac").getAsString();

        mac = validatedMacAddress(mac);
        // With a "demo" key, only "no" (in any case) means regular and every other value means
        // demo; otherwise "tier" is passed on unchanged. A missing key makes Gson's get return
        // null and the call fail.
        if (licenseJson.has("demo")) {
            String isDemo = licenseJson.get("demo").getAsString().toLowerCase();
            String tier = "no".equals(isDemo) ? "regular" : "demo";
            return generator.generateLicense(mac, tier);
        } else {
            return generator.generateLicense(mac, licenseJson.get("tier").getAsString());
        }
    }

    public String getLicenseTier(String mac, String license){
       return  generator.getLicenseTier(mac, license);
    }

    public Boolean validateLicense(String license) throws SocketException, UnknownHostException {
        return generator.validateLicense(license);
    }

    public boolean isDemo(String license) throws SocketException, UnknownHostException {
        return generator.isDemo(license);
    }

    public String encryptMacAddress(String macAddress) {
        macAddress = validatedMacAddress(macAddress);
        return generator.encryptMacAddress(macAddress);
    }


    public String decryptEncryptedMacAddress(String encryptedMacAddress) {
        return generator.decryptEncryptedMacAddress(encryptedMacAddress);
    }

    public String validatedMacAddress(String macAddress) {
        String mac = macAddress.toUpperCase();

        // Any letter passes this check, not only hex digits; only the length check follows.
        if (!Pattern.matches("^[0-9A-Z-:]+$", mac)) {

            throw new RuntimeException(
                    "MAC address can only contain dash-, semicolon:, alphabets and numbers. given MAC is "
                            + macAddress);
        }
        mac = mac.replaceAll("[:-]", "");
        if (mac.length() != 12) {
            throw new RuntimeException(
                    "Valid MAC address is composed with 12 letters. given MAC is " + macAddress);
        }

        char[] charMac = mac.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < charMac.length; i++) {
            builder.append(charMac[i]);
            // A dash goes after each odd index except the last, so "aa:bb:cc:dd:ee:ff" becomes
            // "AA-BB-CC-DD-EE-FF".
            if (i % 2 != 0 && i != charMac.length - 1) {
                builder.append("-");
            }
        }

        return builder.toString();
    }

    public static long getRemainingTime(String code) {
        // Malformed or null codes report 0 seconds rather than throwing.
        if (code == null || !code.matches("^([A-Z0-9]{4}-){3}[A-Z0-9]{4}$")) return 0;

        byte[] bytes = ByteUtils.hexStringToBytes(code.replaceAll("-", ""));
        // reverseBits is its own inverse, so this undoes the mirroring done by getActivateCode.
        bytes = reverseBits(bytes);

        byte checkByte = bytes[1];
        // The hour count is stored as a signed byte, so negative values, which are outside 1 to
        // 127, are rejected.
        if (checkByte < 0 || checkByte > 127) return 0;

        long term = checkByte * TimeUnit.HOURS.toMillis(1);
        // The random byte and the hour byte are cleared, leaving only the issue time in
        // milliseconds.
        bytes[0] = (byte) (bytes[0] & 0);
        bytes[1] = (byte) (bytes[0] & 0);
        long limit = Long.parseLong(ByteUtils.toHexString(bytes), 16) + term;
        long remaining = (long) Math.floor((limit - System.currentTimeMillis()) / 1000L);

        // 457200 seconds is 127 hours, the largest term, so anything outside that window reports
        // 0. A 2-hour code issued one hour ago gives 3600.
        return (remaining < 0L || remaining > 457200L) ? 0L : remaining;
    }

    public static String getActivateCode(int term) {
        // Terms outside 1 to 127 quietly become one hour.
        if (term < 1 || term > 127) term = 1;

        byte[] bytes = ByteUtils.toBytes(System.currentTimeMillis());
        // nextInt(0xFF) + 1 gives 1 to 255, so the first byte is never zero.
        bytes[0] = (byte) (new Random().nextInt(0xFF) + 1);
        bytes[1] = ByteUtils.toBytes(term)[3];

        String code = ByteUtils.toHexString(reverseBits(bytes)).toUpperCase();
        return new StringBuilder(code.substring(0, 4)).append("-")
                .append(code.substring(4, 8)).append("-")
                .append(code.substring(8, 12)).append("-")
                .append(code.substring(12)).toString();
    }

    /**
     * Reverses the bit order inside each byte and then the order of the bytes, which mirrors the
     * whole bit string: [0x01, 0x02] becomes [0x80, 0x40] and then [0x40, 0x80].
     */
    private static byte[] reverseBits(final byte[] source) {
        if (source == null) {
            return null;
        }

        byte[] dest = new byte[source.length];

        for (int i = 0; i < source.length; i++) {
            String binaryString = String.format("%8s", Integer.toBinaryString(source[i] & 0xFF)).replace(' ', '0');
            String reversed = new StringBuilder(binaryString).reverse().toString();
            dest[i] = (byte)Short.parseShort(reversed, 2);
        }

        ArrayUtils.reverse(dest);

        return dest;
    }
}
