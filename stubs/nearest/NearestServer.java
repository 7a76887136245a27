// Stand-in for the nearest-mosques server (nearest.php), which cannot be had here: answers the
// form (longitude, latitude, rayon in km, number) with the mosques of stubs/nearest/mosquees.csv
// that lie within rayon km by great-circle distance, nearest first, as a JSON array in ISO-8859-1.
// Start: java -cp target/classes nearest.NearestServer PORT
package nearest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public class NearestServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Serves on 127.0.0.1:port (0: any free port); stop it with stop(0). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			byte[] body;
			try {
				body = nearest(Double.parseDouble(form.get("latitude")), Double.parseDouble(form.get("longitude")),
						Double.parseDouble(form.get("rayon")), Integer.parseInt(form.get("number"))).getBytes(StandardCharsets.ISO_8859_1);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
				exchange.sendResponseHeaders(200, body.length);
			} catch (RuntimeException e) {
				body = new byte[0];
				exchange.sendResponseHeaders(400, -1);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Rows: name;adresse;zip;ville;lng;lat;id;note;nombre. */
	static String nearest(double lat, double lng, double rayon, int number) {
		ToDoubleFunction<String[]> distance = m -> km(lat, lng, Double.parseDouble(m[5]), Double.parseDouble(m[4]));
		List<String[]> found = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/nearest/mosquees.csv"), StandardCharsets.UTF_8)) {
				String[] m = line.split(";");
				if (m.length == 9 && distance.applyAsDouble(m) <= rayon) {
					found.add(m);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		found.sort(Comparator.comparingDouble(distance));
		StringBuilder json = new StringBuilder("[");
		for (String[] m : found.subList(0, Math.min(Math.max(number, 0), found.size()))) {
			json.append(json.length() > 1 ? "," : "").append(String.format(
					"{\"name\":\"%s\",\"adresse\":\"%s\",\"zip\":%s,\"ville\":\"%s\",\"lng\":%s,\"lat\":%s,\"id\":%s,\"note\":%s,\"nombre\":%s}",
					(Object[]) m));
		}
		return json.append("]").toString();
	}

	/** Great-circle distance in km (haversine). */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}
}
