/*
 * Re-encodes an image file as a JPEG at quality 0.5 using the standard ImageIO writer. The result
 * is written to a second path, and the method reports the file sizes before and after.
 */
package ps.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ByteOperation {

	/**
	 * 把src处的图片以较低质量的JPEG重新写到dst，返回压缩前后的大小
	 */
	public static String compressPic(String src, String dst) throws IOException {
		File srcFile = new File(src);
		File dstFile = new File(dst);
		BufferedImage image = ImageIO.read(srcFile);
		// Copying onto a TYPE_INT_RGB image drops any alpha channel, which lets images such as
		// PNGs be written as JPEG. If the source cannot be decoded, ImageIO.read returns null and
		// getWidth throws.
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgbImage.createGraphics().drawImage(image, 0, 0, null);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.5f);
		// The delete is needed because a file output stream opened over an existing file does not
		// truncate it, so a shorter new JPEG would leave old bytes at the end.
		Files.deleteIfExists(dstFile.toPath());
		try (ImageOutputStream out = ImageIO.createImageOutputStream(dstFile)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgbImage, null, null), param);
		} finally {
			// Releases the writer even when writing fails.
			writer.dispose();
		}
		// The stream has been closed by this point, so dstFile.length() is the final size.
		return "压缩前" + srcFile.length() + "字节，压缩后" + dstFile.length() + "字节，";
	}
}
