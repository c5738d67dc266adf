/*
 * Lists license tiers with a byte code kept in the low four bits of the packed first byte, so
 * codes must fit in 0 to 15.
 */
package com.seldavex.license;

import com.seldavex.common.err.Tracer;

public enum LicenseTier {
  DEMO((byte) 0x00),
  REGULAR((byte) 0x01);

  private final byte code;

  LicenseTier(byte code) {
    this.code = code;
  }

  public byte getCode() {
    return code;
  }

  /**
   * An unknown code throws IllegalArgumentException through Tracer rather than returning null.
   */
  public static LicenseTier findByCode(byte code) {
    for (LicenseTier value : LicenseTier.values()) {
      if (value.getCode() == code) {
        return value;
      }
    }

    throw Tracer.create().message("Invalid code value.")
        .snapshot("code", code)
        .error(new IllegalArgumentException());
  }
}
