// Stand-in for Baidu's reverse-geocoding web API (api.map.baidu.com/geocoder/v2/), which can't be reached here.
// Run: java stubs/BaiduGeocoder.java  (services.sh starts it). HTTP on 127.0.0.1:80; answers
// {"status":0,"result":{"formatted_address":...}} with an address made from the location it was given,
// and a non-zero status for a missing or malformed location.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BaiduGeocoder {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/geocoder/v2/", BaiduGeocoder::answer);
		server.start();
		System.out.println("Baidu geocoder stand-in listening on 127.0.0.1:80");
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String location = null;
		String query = exchange.getRequestURI().getRawQuery();
		// Only location is read; the ak key is ignored, whereas the Baidu API refuses a request
		// without a valid ak.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("location=")) {
				location = URLDecoder.decode(pair.substring("location=".length()), StandardCharsets.UTF_8);
			}
		}
		String body;
		try {
			String[] latLon = location.split(",");
			double lat = Double.parseDouble(latLon[0]);
			double lon = Double.parseDouble(latLon[1]);
			if (!Double.isFinite(lat) || !Double.isFinite(lon)) {
				throw new NumberFormatException(location);
			}
			String address = String.format("%s纬%.4f度%s经%.4f度附近", lat < 0 ? "南" : "北", Math.abs(lat),
					lon < 0 ? "西" : "东", Math.abs(lon));
			body = "{\"status\":0,\"result\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lon
					+ "},\"formatted_address\":\"" + address + "\"}}";
		} catch (RuntimeException e) {
			body = "{\"status\":2,\"message\":\"Parameter Invalid: location\"}";
		}
		System.out.println(exchange.getRequestURI() + " -> " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
