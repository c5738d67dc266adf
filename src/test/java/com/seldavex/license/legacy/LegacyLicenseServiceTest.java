/*
 * Tests the legacy LicenseService. provide selects a generator by version: the default and "lv1"
 * give six-group codes, while "lv2" up to "lv9" give three-group codes. It also checks MAC
 * notation handling, tier flags, error messages, per-MAC tier lookup, refusal on this machine, MAC
 * encryption round trips and timed activation codes. Requests are JSON objects holding a mac and a
 * single tier or demo property.
 */
package com.seldavex.license.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LegacyLicenseServiceTest {

    // a documentation-range address: never this machine's own MAC
    private static final String MAC = "00-00-5E-00-53-01";
    private static final String OTHER_MAC = "00-00-5E-00-53-02";

    /**
     * Sets exactly two properties, mac plus either "tier" or "demo", so tests can compare the two
     * ways of asking for a tier.
     */
    private static JsonObject request(String mac, String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("mac", mac);
        json.addProperty(name, value);
        return json;
    }

    private static String generate(LicenseService service, String tier) {
        return service.generateLicense(request(MAC, "tier", tier));
    }

    @Test
    void provideChoosesTheGeneratorByVersion() {
        // The plain constructor gives 24 hex digits; provide(null) and "lv1" must give the same
        // string.
        String pbe = generate(new LicenseService(), "regular");
        assertTrue(pbe.matches("([0-9A-F]{4}-){5}[0-9A-F]{4}"), pbe);
        assertEquals(pbe, generate(LicenseService.provide(null), "regular"));
        assertEquals(pbe, generate(LicenseService.provide("lv1"), "regular"));

        // "lv2" gives a shorter 12-digit code, and "lv9" must match it.
        String sha256 = generate(LicenseService.provide("lv2"), "regular");
        assertTrue(sha256.matches("([0-9A-F]{4}-){2}[0-9A-F]{4}"), sha256);
        assertEquals(sha256, generate(LicenseService.provide("lv9"), "regular"));

        // Two-digit, unprefixed and uppercase version names are all refused.
        for (String version : new String[] {"lv10", "v2", "LV2"}) {
            assertThrows(RuntimeException.class, () -> LicenseService.provide(version));
        }
    }

    @Test
    void generateTakesAnyMacNotationAndTheDemoFlag() {
        for (LicenseService service : new LicenseService[] {new LicenseService(), LicenseService.provide("lv2")}) {
            // Lowercase hyphenated, colon-separated and unseparated MACs must give the same
            // license, and demo "no" must equal tier "regular".
            String regular = service.generateLicense(request("00-00-5e-00-53-01", "tier", "regular"));
            assertEquals(regular, service.generateLicense(request("00:00:5E:00:53:01", "demo", "no")));
            assertEquals(regular, service.generateLicense(request("00005E005301", "tier", "regular")));

            // Demo "Yes" must equal tier "demo" and differ from the regular license.
            String demo = service.generateLicense(request(MAC, "demo", "Yes"));
            assertEquals(demo, generate(service, "demo"));
            assertNotEquals(regular, demo);
        }
    }

    @Test
    void badMacOrTierIsRefusedWithItsMessage() {
        LicenseService service = LicenseService.provide("lv2");
        // A five-pair MAC is refused with a message about 12 letters.
        RuntimeException shortMac = assertThrows(RuntimeException.class,
                () -> service.generateLicense(request("00-00-5E-00-53", "tier", "regular")));
        assertTrue(shortMac.getMessage().contains("12 letters"), shortMac.getMessage());
        // Underscore separators are refused with a message about allowed characters.
        RuntimeException badSign = assertThrows(RuntimeException.class,
                () -> service.encryptMacAddress("00_00_5E_00_53_01"));
        assertTrue(badSign.getMessage().contains("can only contain"), badSign.getMessage());
        // An unknown tier gives an exact message that quotes the identifier in brackets.
        RuntimeException badTier = assertThrows(RuntimeException.class, () -> generate(service, "gold"));
        assertEquals("Unsupported license identifier=[gold]", badTier.getMessage());
    }

    @Test
    void licenseTierIsToldForItsOwnMacOnly() {
        LicenseService pbe = new LicenseService();
        // The default service names tiers in lowercase and returns null when the license belongs
        // to another MAC.
        assertEquals("demo", pbe.getLicenseTier(MAC, generate(pbe, "demo")));
        assertEquals("regular", pbe.getLicenseTier(MAC, generate(pbe, "regular")));
        assertNull(pbe.getLicenseTier(OTHER_MAC, generate(pbe, "regular")));

        LicenseService sha256 = LicenseService.provide("lv2");
        Set<String> licenses = new HashSet<>();
        // The "lv2" service returns uppercase tier names, and each of the four tiers must give a
        // distinct license.
        for (String tier : new String[] {"regular", "demo", "light", "oem"}) {
            String license = generate(sha256, tier);
            assertEquals(tier.toUpperCase(), sha256.getLicenseTier(MAC, license));
            assertNull(sha256.getLicenseTier(OTHER_MAC, license));
            licenses.add(license);
        }
        assertEquals(4, licenses.size());
    }

    @Test
    void licenseMadeForAnotherMachineIsRefusedHere() throws Exception {
        // Both generators make licenses for MAC, which the comment above marks as never this
        // machine's, so validation here fails and isDemo throws "Invalid license" in either case.
        for (LicenseService service : new LicenseService[] {new LicenseService(), LicenseService.provide("lv2")}) {
            String license = generate(service, "demo");
            assertFalse(service.validateLicense(license));
            RuntimeException error = assertThrows(RuntimeException.class, () -> service.isDemo(license));
            assertTrue(error.getMessage().equalsIgnoreCase("Invalid license"), error.getMessage());
        }
    }

    @Test
    void encryptedMacDecryptsBack() {
        LicenseService pbe = new LicenseService();
        // Two notations of one address encrypt to different strings, yet decryption returns the
        // uppercase hyphenated form.
        String encrypted = pbe.encryptMacAddress("00:00:5e:00:53:01");
        assertNotEquals(encrypted, pbe.encryptMacAddress(MAC));
        assertEquals(MAC, pbe.decryptEncryptedMacAddress(encrypted));

        LicenseService sha256 = LicenseService.provide("lv2");
        // The "lv2" encryption is fixed text that decrypts back to MAC.
        assertEquals("0.24064.21249", sha256.encryptMacAddress("00:00:5e:00:53:01"));
        assertEquals(MAC, sha256.decryptEncryptedMacAddress("0.24064.21249"));
    }

    @Test
    void activationCodeCountsDownItsTerm() {
        // A five-hour code has four hex groups, and its remaining seconds fall within the last
        // minute of 5 × 3600.
        String code = LicenseService.getActivateCode(5);
        assertTrue(code.matches("([0-9A-F]{4}-){3}[0-9A-F]{4}"), code);
        long remaining = LicenseService.getRemainingTime(code);
        assertTrue(remaining > 5 * 3600 - 60 && remaining <= 5 * 3600, String.valueOf(remaining));

        // A term of 200 hours falls back to one hour.
        long outOfRange = LicenseService.getRemainingTime(LicenseService.getActivateCode(200));
        assertTrue(outOfRange > 3600 - 60 && outOfRange <= 3600, String.valueOf(outOfRange));

        // A null code, a three-group code and a lowercase code all give 0 rather than throwing.
        assertEquals(0, LicenseService.getRemainingTime(null));
        assertEquals(0, LicenseService.getRemainingTime("1234-5678-9ABC"));
        assertEquals(0, LicenseService.getRemainingTime("abcd-ef01-2345-6789"));
    }
}
