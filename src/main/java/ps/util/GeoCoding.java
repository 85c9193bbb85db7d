/*
 * Turns a latitude and longitude into an address by calling the public Baidu geocoder over HTTP
 * and reading formatted_address from the JSON reply. Any failure is logged and turns into an empty
 * string.
 */
package ps.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class GeoCoding {
	private static Logger logger = Logger.getLogger(GeoCoding.class);
	private static final String BAIDU_AK = "BAIDU_AK_PLACEHOLDER";

	/**
	 * 百度逆地理编码：由经纬度得到地址，查询失败时返回空串
	 */
	public static String baiducoor2address(double lat, double lon) {
		try {
			// The location parameter is latitude first, then longitude.
			URL url = new URL("http://api.map.baidu.com/geocoder/v2/?ak=" + BAIDU_AK + "&location=" + lat + "," + lon
					+ "&output=json");
			try (InputStream in = url.openStream()) {
				JSONObject json = JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				// A reply without a result object makes getJSONObject throw. The catch below turns
				// that into "".
				return json.getJSONObject("result").getString("formatted_address");
			}
		} catch (Exception e) {
			logger.warn("逆地理编码失败：" + e);
			return "";
		}
	}
}
