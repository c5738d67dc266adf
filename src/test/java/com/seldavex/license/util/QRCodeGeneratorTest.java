/*
 * Checks that a path string, a File with a scale, and in-memory PNG bytes each produce a QR image
 * that ZXing decodes back to the same text.
 */
package com.seldavex.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QRCodeGeneratorTest {
	private static final String CONTENT = "5127-B98E-D10D-59D6";

	@TempDir
	Path dir;

	@Test
	void pngFilesAndBytesReadBackAsTheContent() throws Exception {
		QRCodeGenerator generator = new QRCodeGenerator();

		// The directories a/b do not exist inside the temporary folder, so the path form must
		// create them.
		File file = generator.generateQRCode(dir.resolve("a/b/license.png").toString(), CONTENT);
		assertEquals(CONTENT, read(ImageIO.read(file)));

		BufferedImage scaled = ImageIO.read(
				generator.generateQRCode(dir.resolve("c/scaled.png").toFile(), CONTENT, 3));
		// At scale 3 the test expects an image 600 pixels wide.
		assertEquals(600, scaled.getWidth());
		assertEquals(CONTENT, read(scaled));

		byte[] png = generator.generateQRCode(CONTENT);
		assertEquals(CONTENT, read(ImageIO.read(new ByteArrayInputStream(png))));
	}

	private static String read(BufferedImage image) throws Exception {
		int width = image.getWidth();
		int height = image.getHeight();
		// Reads ARGB pixels row by row with a stride of width, the layout RGBLuminanceSource
		// expects; decode throws when no code is found.
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		BinaryBitmap bitmap = new BinaryBitmap(
				new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		return new QRCodeReader().decode(bitmap).getText();
	}
}
