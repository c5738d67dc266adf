/*
 * Builds a service around a LicenseGenerator chosen by version and delegates to it; only version 3
 * is supported, as DesLicenseGenerator, while 1 and 2 are sent to the legacy package's service.
 * Deactivation codes re-encode an existing license with LicenseUtils.simpleEncode, and
 * reactivation decodes it, parses the original license, swaps in a new MAC address and encrypts
 * again, keeping product and tier.
 */
package com.seldavex.license;

import com.seldavex.common.err.MalformedParameterException;
import com.seldavex.common.err.Tracer;
import com.seldavex.license.util.LicenseUtils;

public class LicenseService {

  private static final int DEFAULT_GENERATOR_VERSION = 3;

  private final LicenseGenerator generator;

  protected LicenseService(LicenseGenerator generator) {
    this.generator = generator;
  }

  public static LicenseService create() {
    return create(DEFAULT_GENERATOR_VERSION);
  }

  public static LicenseService create(int generatorVersion) {
    switch (generatorVersion) {
      case 1:
      case 2:
        throw Tracer.create()
            .message("Not supported legacy version. Please use com.seldavex.license.legacy.LicenseService instead.")
            .snapshot("generatorVersion", generatorVersion)
            .error(new MalformedParameterException());
      case 3:
        return new LicenseService(new DesLicenseGenerator());
      default:
        throw Tracer.create()
            .message("Not supported version.")
            .snapshot("generatorVersion", generatorVersion)
            .error(new MalformedParameterException());
    }
  }

  public static LicenseService create(String licenseVersion) {
    // Only "lv" followed by exactly one digit passes: "lv3" gives 3, "lv10" fails here, and "lv5"
    // passes here but fails in create(int).
    if (!licenseVersion.matches("lv[0-9]{1}")) {
      throw new RuntimeException("Invalid license version detected : " + licenseVersion);
    }

    int version = Integer.parseInt(licenseVersion.substring(2));
    return create(version);
  }

  public String generateLicense(LicenseInfo licenseInfo) {
    return generator.generateLicense(licenseInfo);
  }

  public LicenseInfo parseLicense(String license) {
    return generator.parseLicense(license);
  }

  public boolean isValidLicense(String license) {
    return generator.isValidLicense(license);
  }

  /**
   * The license is neither decrypted nor validated first, so any code that LicenseUtils can read
   * is accepted.
   */
  public String generateDeactivationCode(String license) {
    byte[] bytes = LicenseUtils.codeToByteArray(license);
    byte[] encoded = LicenseUtils.simpleEncode(bytes);
    return LicenseUtils.byteArrayToCode(encoded, 4);
  }

  public String generateLicenseWithDeactivationCode(String deactivationCode, String macAddress) {
    byte[] bytes = LicenseUtils.codeToByteArray(deactivationCode);
    byte[] decoded = LicenseUtils.simpleDecode(bytes);
    String originalLicense = LicenseUtils.byteArrayToCode(decoded, 4);
    // The cast relies on the generator returning a MacAddressLicenseInfo, as DesLicenseGenerator
    // does.
    MacAddressLicenseInfo licenseInfo = (MacAddressLicenseInfo) generator.parseLicense(
        originalLicense);
    licenseInfo.setMacAddress(macAddress);
    return generator.generateLicense(licenseInfo);
  }
}
