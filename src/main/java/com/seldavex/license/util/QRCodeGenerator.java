/*
 * Renders text as a black-on-white QR code PNG and either writes it to a file or returns it as
 * bytes. Both paths build the image in createQRCodeImage with ZXing's QRCodeWriter and save it
 * with ImageIO. Any failure is rethrown as a RuntimeException.
 */
package com.seldavex.license.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;

/**
 * Non-web library based QR code generator
 */
public class QRCodeGenerator {
	public File generateQRCode(String filepath, String content) {
		// Scale 1 gives a 200 by 200 pixel image.
		return generateQRCode(new File(filepath), content, 1);
	}

	public File generateQRCode(File destFile, String content, int scale) {
		File parentDir = destFile.getParentFile();
		// Creates missing parent directories so ImageIO can write the file; a bare file name has
		// no parent and skips this step.
		if( parentDir != null && !parentDir.exists() ) {
			parentDir.mkdirs();
		}

		try {
			BufferedImage imageBuffer = createQRCodeImage(content, scale);
			ImageIO.write(imageBuffer, "png", destFile);
		} catch(Exception e) {
			throw new RuntimeException("QR Code generation failed!", e);
		}
		return destFile;
	}

	private BufferedImage createQRCodeImage(String content) 
			throws UnsupportedEncodingException, WriterException {
		return createQRCodeImage(content, 1);
	}

	private BufferedImage createQRCodeImage(String content, int scale) 
			throws UnsupportedEncodingException, WriterException {
		// Scale multiplies both sides, so scale 3 yields a 600 by 600 image.
		int width = 200 * scale;
		int height = 200 * scale;
		// Reinterprets the UTF-8 bytes as ISO-8859-1 characters, one per byte, so the writer's
		// default ISO-8859-1 encoding emits the original UTF-8 bytes.
		String codeurl = new String(content.getBytes("UTF-8"), "ISO-8859-1");

		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = qrCodeWriter.encode(codeurl, BarcodeFormat.QR_CODE, width, height);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.BLACK);

		// Starts at the x and y of the top-left set bit to skip the blank margin, then paints each
		// set cell as a scale by scale black square.
		for (int i = bitMatrix.getTopLeftOnBit()[0]; i < width; i++) {
			for (int j = bitMatrix.getTopLeftOnBit()[1]; j < height; j++) {
				if (bitMatrix.get(i, j)) {
					graphics.fillRect(i, j, scale, scale);
				}
			}
		}

		return image;
	}

	/**
	 * In-memory variant at scale 1 that returns the PNG bytes.
	 */
	public byte[] generateQRCode(String content) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			BufferedImage imageBuffer = createQRCodeImage(content);
			ImageIO.write(imageBuffer, "png", outputStream);
		} catch(Exception e) {
			throw new RuntimeException("QR Code generation failed!", e);
		}

		return outputStream.toByteArray();
	}
}
