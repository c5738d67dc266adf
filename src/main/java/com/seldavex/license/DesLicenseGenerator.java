/*
 * Turns a LicenseInfo into a text code and back by encrypting its byte form with DES in CBC mode
 * with PKCS5 padding. The constructor builds the key once from a fixed seed and reuses the same
 * bytes as the IV, so equal input always gives an equal code. Generating runs bytes, then encrypt,
 * then LicenseUtils.byteArrayToCode; parsing runs the reverse and loads the result into a
 * MacAddressLicenseInfo, whose length and code checks decide whether a string counts as valid.
 */
package com.seldavex.license;

import com.seldavex.common.err.Tracer;
import com.seldavex.license.util.LicenseUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesLicenseGenerator implements LicenseGenerator {

  private static final Logger logger = LoggerFactory.getLogger(DesLicenseGenerator.class);

  private static final String SEED = "seed12#$";
  private static final String ALGORITHM = "DES/CBC/PKCS5Padding";

  private final SecretKeySpec keySpec;
  private final IvParameterSpec paramSpec;

  public DesLicenseGenerator() {
    try {
      // DES takes an 8-byte key, so only the first eight seed bytes are used, and the same array
      // serves as key and IV.
      byte[] bytes = ByteUtils.subArray(SEED.getBytes(), 0, 8);
      keySpec = new SecretKeySpec(bytes, "DES");
      paramSpec = new IvParameterSpec(bytes);
    } catch (Exception e) {
      logger.error("Init error.", e);
      throw Tracer.create().error(e);
    }
  }

  @Override
  public String generateLicense(LicenseInfo licenseInfo) {
    // The 7-byte payload gets one PKCS5 padding byte, giving one 8-byte DES block.
    byte[] encrypted = encrypt(licenseInfo.toByteArray());
    return LicenseUtils.byteArrayToCode(encrypted, 4);
  }

  @Override
  public LicenseInfo parseLicense(String license) {
    byte[] decrypted = decrypt(LicenseUtils.codeToByteArray(license));
    // The bytes are always read as a MacAddressLicenseInfo, whatever LicenseInfo type produced
    // them.
    MacAddressLicenseInfo licenseInfo = new MacAddressLicenseInfo();
    licenseInfo.load(decrypted);
    return licenseInfo;
  }

  @Override
  public boolean isValidLicense(String license) {
    // Any failure while decoding, decrypting (for example bad padding), checking the length or
    // looking up product and tier codes yields false; the MAC inside is not compared with
    // anything.
    try {
      parseLicense(license);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private byte[] encrypt(byte[] plain) {
    try {
      // A new Cipher per call leaves the key and IV fields as the only state shared between calls.
      Cipher cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
      return cipher.doFinal(plain);
    } catch (Exception e) {
      throw Tracer.create().message("Failed to encrypt the given byte array.")
          .snapshot("plain", ByteUtils.toHexString(plain))
          .error(e);
    }
  }

  private byte[] decrypt(byte[] encrypted) {
    try {
      Cipher cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
      return cipher.doFinal(encrypted);
    } catch (Exception e) {
      throw Tracer.create().message("Failed to decrypt the given byte array.")
          .snapshot("encrypted", ByteUtils.toHexString(encrypted))
          .error(e);
    }
  }
}
