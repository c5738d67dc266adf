/*
 * Older scheme in which a license is derived from a MAC address and a tier, not decoded from the
 * string: the upper-cased MAC is encrypted with PBEWithSHA1AndRC2_40, serving as both password and
 * plaintext, with a salt built from a demo flag and the MAC, and selected hex characters of the
 * result form the key. Checking a license means regenerating it for each tier, from the host MAC
 * given by NetUtils or a supplied one, and comparing strings. Separately, MAC addresses can be
 * encrypted under a random salt whose Base64 text is both the output prefix and the decryption
 * password.
 */
package com.seldavex.license.legacy;

import com.seldavex.common.util.NetUtils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class LegacyLicenseGenerator implements LicenseGeneratable {

  /**
   * Shared by encrypt and decrypt; changing it changes every license this class generates and
   * breaks decryption of earlier encrypted MACs.
   */
  private static int ITERATIONS = 999;
  /**
   * Twenty-four positions, 13 to 82 in steps of 3, giving six dash-separated groups of four
   * characters; the hex string must be at least 83 characters long.
   */
  private static int[] indexes = {13, 16, 19, 22, 25, 28, 31, 34, 37, 40, 43, 46, 49, 52, 55,
      58, 61, 64, 67, 70, 73, 76, 79, 82};

  private static String algorithm = "PBEWithSHA1AndRC2_40";

  @Override
  public String generateLicense(String mac, String tier) {
    String plainText = mac.toUpperCase();

    try {
      // Any tier other than "demo" uses the "no" prefix, so "regular" and unknown tiers yield the
      // same license.
      byte[] salt = getSaltFromMacAddress("demo".equals(tier) ? "yes" : "no", mac);
      String encrypted = encrypt(plainText.toCharArray(), plainText, salt);
      return createLicenseString(encrypted);
    } catch (Exception e) {
      throw new RuntimeException("Generating License Exception : " + e.getMessage());
    }
  }

  @Override
  public String encryptMacAddress(String macAddress) {
    try {
      byte[] salt = getRandomSalt();
      // Eight salt bytes encode to twelve Base64 characters, which is why decryption reads the
      // first twelve characters as both salt and password.
      return encrypt(Base64.encodeBase64String(salt).toCharArray(), macAddress, salt);
    } catch (Exception e) {
      throw new RuntimeException("MacAddress Encrpyting Exception occurred. " + macAddress
          + " cannot be encrypted.");
    }
  }

  @Override
  public String decryptEncryptedMacAddress(String encryptedMacAddress) {
    try {
      // Spaces are turned back into '+', the Base64 character that URL form decoding turns into a
      // space.
      encryptedMacAddress = encryptedMacAddress.replace(" ", "+");
      String salt = encryptedMacAddress.substring(0, 12);
      char[] password = salt.toCharArray();

      return decrypt(password, encryptedMacAddress);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean validateLicense(String license) throws SocketException, UnknownHostException {
    String macAddress = NetUtils.getMacAddress();
    // Both tiers are regenerated and compared; failures reading the host MAC propagate as the
    // declared exceptions.
    final boolean isDemo = generateLicense(macAddress, "demo").equals(license);
    final boolean isRegular = generateLicense(macAddress, "regular").equals(license);
    return isDemo || isRegular;
  }

  @Override
  public boolean isDemo(String license) throws SocketException, UnknownHostException {
    // An invalid license raises RuntimeException instead of returning false.
    if (!validateLicense(license)) {
      throw new RuntimeException("Invalid license");
    }
    String macAddress = NetUtils.getMacAddress();
    return generateLicense(macAddress, "demo").equals(license);
  }

  /**
   * The input is the Base64 salt plus the Base64 ciphertext. For a normalized MAC such as
   * "AA-BB-CC-DD-EE-FF", 17 plaintext bytes pad to 24 ciphertext bytes, or 32 Base64 characters;
   * with the 12 salt characters that makes 44 bytes, and so 88 hex characters, enough for index
   * 82.
   */
  private String createLicenseString(String output) {
    byte[] outputArray = output.getBytes();
    String hexString = Hex.encodeHexString(outputArray);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < indexes.length; i++) {
      if (i != 0 && i % 4 == 0) {
        sb.append("-");
      }
      sb.append(hexString.charAt(indexes[i]));
    }
    return sb.toString().toUpperCase();
  }

  private String encrypt(char[] password, String plaintext, byte[] salt) {
    PBEKeySpec keySpec = new PBEKeySpec(password);
    try {
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
      SecretKey key = keyFactory.generateSecret(keySpec);
      PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
      byte[] ciphertext = cipher.doFinal(plaintext.getBytes());

      String saltString = Base64.encodeBase64String(salt);
      String ciphertextString = Base64.encodeBase64String(ciphertext);

      return saltString + ciphertextString;

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  private String decrypt(char[] password, String text)
      throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {

    // The twelve-character prefix decodes to the eight salt bytes.
    String salt = text.substring(0, 12);
    String ciphertext = text.substring(12, text.length());

    byte[] saltArray = Base64.decodeBase64(salt);
    byte[] ciphertextArray = Base64.decodeBase64(ciphertext);

    PBEKeySpec keySpec = new PBEKeySpec(password);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
    SecretKey key = keyFactory.generateSecret(keySpec);
    PBEParameterSpec paramSpec = new PBEParameterSpec(saltArray, ITERATIONS);
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    byte[] plaintextArray = cipher.doFinal(ciphertextArray);

    return new String(plaintextArray);
  }

  private byte[] getRandomSalt() {

    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);

    return salt;
  }

  private byte[] getSaltFromMacAddress(String demo, String macAddress) {

    byte[] salt = new byte[8];
    // Dashes are removed but colons are kept, and only the first eight bytes are used: "no" plus
    // "AABBCCDDEEFF" gives "noAABBCC". Inputs shorter than eight bytes in total throw
    // ArrayIndexOutOfBoundsException.
    macAddress = macAddress.replace("-", "");
    byte[] byteArray = (demo + macAddress).getBytes();
    for (int i = 0; i < salt.length; i++) {
      salt[i] = byteArray[i];
    }
    return salt;
  }

  @Override
  public String getLicenseTier(String mac, String license) {
    // Returns the first tier whose regenerated license matches, or null if none does; "regular"
    // also matches licenses made with any other non-demo tier.
    String[] tierList = new String[]{"demo", "regular"};
    for (String tierString : tierList) {
      if (generateLicense(mac, tierString).equals(license)) {
        return tierString;
      }
    }
    return null;
  }
}
