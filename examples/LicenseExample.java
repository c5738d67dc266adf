/*
 * Command-line demo that builds a MAC-bound license record from three arguments, has
 * LicenseService turn it into a license string, then parses that string back and prints both.
 */
import com.seldavex.license.LicensableProduct;
import com.seldavex.license.LicenseInfo;
import com.seldavex.license.LicenseService;
import com.seldavex.license.LicenseTier;
import com.seldavex.license.MacAddressLicenseInfo;

public class LicenseExample {

  public static void main(String[] args) {
    MacAddressLicenseInfo info = new MacAddressLicenseInfo();
    // Needs three arguments; product and tier must match enum constant names exactly, or valueOf
    // throws.
    info.setMacAddress(args[0]);
    info.setProduct(LicensableProduct.valueOf(args[1]));
    info.setTier(LicenseTier.valueOf(args[2]));

    LicenseService service = LicenseService.create();
    String license = service.generateLicense(info);
    LicenseInfo parsed = service.parseLicense(license);

    System.out.println("License: " + license);
    System.out.println("Parsed:  MAC " + parsed.key() + ", product " + parsed.product()
        + ", tier " + parsed.tier());
  }
}
