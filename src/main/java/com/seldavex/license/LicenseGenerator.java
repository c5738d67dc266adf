/*
 * Contract for turning a LicenseInfo into a license string, reading it back, and checking that a
 * string can be read.
 */
package com.seldavex.license;

public interface LicenseGenerator {

  String generateLicense(LicenseInfo licenseInfo);

  LicenseInfo parseLicense(String license);

  boolean isValidLicense(String license);
}
