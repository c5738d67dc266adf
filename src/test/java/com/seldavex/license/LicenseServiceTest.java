/*
 * Tests the current LicenseService: which version arguments create it, that a generated license
 * parses back to the same MAC, product and tier, that malformed or unknown records are refused,
 * and that a deactivation code moves a license to another MAC. Equal generated strings serve as
 * proof that two services behave alike.
 */
package com.seldavex.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldavex.common.err.MalformedParameterException;

import org.junit.jupiter.api.Test;

class LicenseServiceTest {

  /**
   * Written as parsing is expected to return it: uppercase pairs joined by hyphens.
   */
  private static final String MAC = "0A-1B-2C-3D-4E-5F";
  private static final String NEW_MAC = "11-22-33-44-55-66";

  private final LicenseService service = LicenseService.create();

  /**
   * Builds a record through the setters, always with MAC, so only product and tier vary.
   */
  private static MacAddressLicenseInfo info(LicensableProduct product, LicenseTier tier) {
    MacAddressLicenseInfo info = new MacAddressLicenseInfo();
    info.setMacAddress(MAC);
    info.setProduct(product);
    info.setTier(tier);
    return info;
  }

  @Test
  void createGivesTheDesServiceOrRefuses() {
    String license = service.generateLicense(info(LicensableProduct.STREAMDOCS, LicenseTier.REGULAR));
    // The default, the number 3 and "lv3" must all produce the same license for the same record,
    // which also requires generation to be deterministic.
    assertEquals(license, LicenseService.create(3).generateLicense(
        info(LicensableProduct.STREAMDOCS, LicenseTier.REGULAR)));
    assertEquals(license, LicenseService.create("lv3").generateLicense(
        info(LicensableProduct.STREAMDOCS, LicenseTier.REGULAR)));

    // Legacy version names are refused; the message must name the legacy service class and the
    // cause must be a MalformedParameterException.
    for (String legacy : new String[] {"lv1", "lv2"}) {
      RuntimeException error = assertThrows(RuntimeException.class, () -> LicenseService.create(legacy));
      assertTrue(error.getMessage().contains("com.seldavex.license.legacy.LicenseService"));
      assertInstanceOf(MalformedParameterException.class, error.getCause());
    }
    // An unknown number and a name without the "lv" prefix are refused as well.
    assertThrows(RuntimeException.class, () -> LicenseService.create(4));
    assertThrows(RuntimeException.class, () -> LicenseService.create("v3"));
  }

  @Test
  void generatedLicenseParsesBackAndIsValid() {
    String license = service.generateLicense(info(LicensableProduct.FORM_GATEWAY, LicenseTier.DEMO));

    // Expects sixteen uppercase hex digits in four hyphen-separated groups.
    assertTrue(license.matches("([0-9A-F]{4}-){3}[0-9A-F]{4}"), license);
    MacAddressLicenseInfo parsed = (MacAddressLicenseInfo) service.parseLicense(license);
    assertEquals(MAC, parsed.getMacAddress());
    assertEquals(LicensableProduct.FORM_GATEWAY, parsed.product());
    assertEquals(LicenseTier.DEMO, parsed.tier());
    assertTrue(service.isValidLicense(license));
  }

  @Test
  void codeThatIsNoSevenByteRecordOfKnownCodesIsInvalid() {
    // Anonymous subclasses override toByteArray, so generateLicense receives raw records that the
    // setters could not build.
    String eightBytes = service.generateLicense(new MacAddressLicenseInfo() {
      @Override
      public byte[] toByteArray() {
        return new byte[8];
      }
    });
    String unknownProduct = service.generateLicense(new MacAddressLicenseInfo() {
      @Override
      public byte[] toByteArray() {
        return new byte[] {(byte) 0x71, 0, 0, 0, 0, 0, 0};
      }
    });

    // An eight-byte record still yields a string, but that string must fail validation.
    assertFalse(service.isValidLicense(eightBytes));
    // Parsing a seven-byte record with an unknown leading byte must throw, and the message must
    // contain "code=7"; validation then reports false instead of throwing.
    RuntimeException error = assertThrows(RuntimeException.class,
        () -> service.parseLicense(unknownProduct));
    assertTrue(error.getMessage().contains("code=7"), error.getMessage());
    assertFalse(service.isValidLicense(unknownProduct));
    // An all-zero code of the right shape is also invalid.
    assertFalse(service.isValidLicense("0000-0000-0000-0000"));
  }

  @Test
  void deactivationCodeMovesTheLicenseToANewMachine() {
    String license = service.generateLicense(info(LicensableProduct.PDF_GATEWAY, LicenseTier.REGULAR));

    // The deactivation code differs from the license, yet together with a new MAC it yields a
    // license for the same product and tier.
    String deactivationCode = service.generateDeactivationCode(license);
    assertNotEquals(license, deactivationCode);
    MacAddressLicenseInfo moved = (MacAddressLicenseInfo) service.parseLicense(
        service.generateLicenseWithDeactivationCode(deactivationCode, NEW_MAC));
    assertEquals(NEW_MAC, moved.getMacAddress());
    assertEquals(LicensableProduct.PDF_GATEWAY, moved.product());
    assertEquals(LicenseTier.REGULAR, moved.tier());
  }
}
