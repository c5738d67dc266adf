/*
 * Lists licensable products with a one-byte code that MacAddressLicenseInfo stores in the upper
 * four bits of its first byte.
 */
package com.seldavex.license;

import com.seldavex.common.err.Tracer;

public enum LicensableProduct {
  STREAMDOCS((byte) 0x00),
  PDF_GATEWAY((byte) 0x01),
  FORM_GATEWAY((byte) 0x02);

  private final byte code;

  LicensableProduct(byte code) {
    this.code = code;
  }

  public byte getCode() {
    return code;
  }

  /**
   * Linear search; an unknown code throws IllegalArgumentException through Tracer instead of
   * returning null. Codes must stay within 0 to 7 to round-trip, because load shifts a signed
   * byte: code 8 packs to 0x80 and reads back as -8.
   */
  public static LicensableProduct findByCode(byte code) {
    for (LicensableProduct value : LicensableProduct.values()) {
      if (value.getCode() == code) {
        return value;
      }
    }

    throw Tracer.create().message("Invalid code value.")
        .snapshot("code", code)
        .error(new IllegalArgumentException());
  }
}
