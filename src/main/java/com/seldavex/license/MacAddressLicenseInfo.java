/*
 * License payload of product, tier and MAC address, packed into exactly seven bytes: one byte with
 * the product code in the upper nibble and the tier code in the lower, then the MAC bytes from
 * LicenseUtils. Both toByteArray and load enforce the seven-byte length, so a MAC that does not
 * convert to exactly six bytes is rejected.
 */
package com.seldavex.license;

import com.seldavex.common.err.MalformedParameterException;
import com.seldavex.common.err.Tracer;
import com.seldavex.license.util.LicenseUtils;

import org.apache.commons.lang3.ArrayUtils;

public class MacAddressLicenseInfo implements LicenseInfo {

  private static final Integer DATA_BYTE_SIZE = 7;

  private String macAddress;
  private LicensableProduct product;
  private LicenseTier tier;

  @Override
  public byte[] toByteArray() {
    byte[] bytes = new byte[1];
    // Product and tier must be set first, or this throws NullPointerException; PDF_GATEWAY (1)
    // with REGULAR (1) gives (1 << 4) | 1 = 0x11.
    bytes[0] = (byte) ((product.getCode() << 4) | tier.getCode());
    byte[] result = ArrayUtils.addAll(bytes, LicenseUtils.convertMacAddressToByteArray(
        getMacAddress()));
    checkByteLength(result);
    return result;
  }

  @Override
  public void load(byte[] bytes) {
    checkByteLength(bytes);

    // With 0x11 the shift gives product 1; the shift is signed, so upper nibbles 8 to 15 come back
    // negative and are rejected.
    product = LicensableProduct.findByCode((byte) (bytes[0] >> 4));
    // The mask keeps the low nibble: 0x11 gives tier 1.
    tier = LicenseTier.findByCode((byte) (bytes[0] & 0xF));
    macAddress = LicenseUtils.convertByteArrayToMacAddress(
        ArrayUtils.subarray(bytes, 1, bytes.length));
  }

  private void checkByteLength(byte[] bytes) {
    if (bytes.length != DATA_BYTE_SIZE) {
      throw Tracer.create().message("The length of result byte array must be 7.")
          .snapshot("length", bytes.length)
          .error(new MalformedParameterException());
    }
  }

  /**
   * The key is the MAC address.
   */
  @Override
  public String key() {
    return macAddress;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  @Override
  public LicensableProduct product() {
    return product;
  }

  public void setProduct(LicensableProduct product) {
    this.product = product;
  }

  @Override
  public LicenseTier tier() {
    return tier;
  }

  public void setTier(LicenseTier tier) {
    this.tier = tier;
  }

  @Override
  public String toString() {
    return "MacAddressLicenseInfo{"
        + "key='" + key() + '\''
        + ", macAddress='" + macAddress + '\''
        + ", product=" + product
        + ", tier=" + tier
        + '}';
  }
}
