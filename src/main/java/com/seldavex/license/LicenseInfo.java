/*
 * Data carried by a license, convertible to and from a byte array, with a key plus product and
 * tier.
 */
package com.seldavex.license;

import java.io.Serializable;

public interface LicenseInfo extends Serializable {

  byte[] toByteArray();

  void load(byte[] bytes);

  String key();

  LicensableProduct product();

  LicenseTier tier();
}
