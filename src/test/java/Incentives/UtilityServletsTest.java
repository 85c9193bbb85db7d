/*
 * Covers three standalone servlets. Readings posted to AliyunTest as a JSON array land in the
 * monitorsite HBase table, one row per reading, while a GET only echoes pmInf back. CompressTest
 * writes a compress_-prefixed copy next to a photo under /home/ps/img/photos. NewsTest returns
 * five items that carry the requested page number verbatim.
 */
package Incentives;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import ps.util.HBaseUtility;

public class UtilityServletsTest {

	@Test
	public void postedReadingsAreStoredAndGetEchoes() throws Exception {
		// A random city keeps this run's row keys apart from those of earlier runs.
		String city = "city-" + UUID.randomUUID();
		String readings = "[{\"City\":\"" + city + "\",\"SiteId\":7,\"fpm\":35,\"Data\":\"20261216120000\",\"aqi\":50,\"cpm\":40},"
				+ "{\"City\":\"" + city + "\",\"SiteId\":8,\"fpm\":36,\"Data\":\"20261216120000\",\"aqi\":51,\"cpm\":41}]";

		JSONObject answer = JSONObject.fromObject(TestSupport.call(new AliyunTest(), "POST", "pmInf", readings));

		assertEquals("000", answer.getString("code"));
		// The row key joins the city, the site ID and the Data time, parsed as yyyyMMddHHmmss into
		// epoch milliseconds in the default time zone. For the second reading this gives city_8_
		// followed by those milliseconds; only that row is checked.
		long time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20261216120000").getTime();
		Result stored = HBaseUtility.get(HBaseUtility.getTable("monitorsite"), new Get(Bytes.toBytes(city + "_8_" + time)));
		assertEquals("36", HBaseUtility.getColumn(stored, "fpm"));
		assertEquals("41", HBaseUtility.getColumn(stored, "cpm"));
		assertEquals("51", HBaseUtility.getColumn(stored, "aqi"));
		assertEquals("abc", TestSupport.get(new AliyunTest(), "pmInf", "abc").getString("msg"));
		// No pmInf at all gives 001.
		assertEquals("001", TestSupport.get(new AliyunTest()).getString("code"));
	}

	@Test
	public void photoIsCompressedBesideItselfOnlyUnderTheBase() throws Exception {
		String folder = "test-" + UUID.randomUUID();
		File photo = new File("/home/ps/img/photos/" + folder + "/photo.png");
		photo.getParentFile().mkdirs();
		// deleteOnExit removes files in reverse order of registration. The folder was registered
		// first, so it goes last, after the photo and its compressed copy have emptied it.
		photo.getParentFile().deleteOnExit();
		photo.deleteOnExit();
		new File(photo.getParentFile(), "compress_photo.png").deleteOnExit();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		ImageIO.write(image, "png", photo);

		JSONObject answer = TestSupport.get(new CompressTest(), "path", folder, "filename", "photo.png");

		assertEquals("000", answer.getString("code"));
		BufferedImage compressed = ImageIO.read(new File(photo.getParentFile(), "compress_photo.png"));
		assertEquals(64, compressed.getWidth());
		// A path that climbs out of the photo base is refused with 001.
		assertEquals("001", TestSupport.get(new CompressTest(), "path", "../../..", "filename", "etc/passwd").getString("code"));
	}

	@Test
	public void newsFeedCarriesThePageNumber() throws Exception {
		JSONArray news = JSONArray.fromObject(TestSupport.call(new NewsTest(), "GET", "pageNum", "7"));
		assertEquals(5, news.size());
		for (int i = 0; i < news.size(); i++) {
			assertEquals("7", news.getJSONObject(i).getString("page"));
		}
		assertEquals("5555", news.getJSONObject(4).getString("title"));

		// A page value holding quotes and markup must come back as a single page string rather
		// than adding fields, and the items keep their titles.
		String quoted = "7\",\"title\":\"<b>";
		news = JSONArray.fromObject(TestSupport.call(new NewsTest(), "GET", "pageNum", quoted));
		assertEquals(quoted, news.getJSONObject(0).getString("page"));
		assertEquals("1111", news.getJSONObject(0).getString("title"));
	}
}
