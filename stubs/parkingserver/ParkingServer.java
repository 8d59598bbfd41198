package parkingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the World of drivers parking server (http://api.example/parking/api.php) and for
 * the geocoder that NetworkUtils asks (http://geocode-maps.yandex.ru/1.x/), which cannot be
 * reached here. It answers every "todo" that the app posts from its own data file, places.tsv
 * (cities with positions, places, comments), and keeps the app's changes in memory. Tests and the
 * start run it on 127.0.0.1:80; stubs/hosts points both host names there.
 */
public class ParkingServer {

	static final String FOLK = "Народное";
	static final int PORTION = 1000;

	static class City {
		String key, name;
		double lat, lng;
	}

	static class Place {
		int id, capacity, schedule;
		String city, type, subtype, name, address, phone, cost, info;
		double lat, lng, rating;
	}

	static class Comment {
		int id, place, rating;
		String author, sign, time, text;
	}

	private static HttpServer server;
	private static ParkingServer data;

	final List<City> cities = new ArrayList<City>();
	final List<Place> places = new ArrayList<Place>();
	final List<Comment> comments = new ArrayList<Comment>();

	/** Starts the server on 127.0.0.1:80, or gives the running one its data file again. */
	public static synchronized void start() throws IOException {
		data = new ParkingServer(new File("stubs/parkingserver/places.tsv"));
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/parking/api.php", exchange -> answer(exchange, data.api(form(exchange))));
		server.createContext("/1.x/", exchange -> answer(exchange, data.geocode(query(exchange).get("geocode"))));
		server.start();
	}

	ParkingServer(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// The limit -1 keeps trailing empty fields, so a row whose last column is empty still
			// has every index; rows of any other kind are skipped.
			String[] f = line.split("\t", -1);
			if (f[0].equals("city")) {
				City c = new City();
				c.key = f[1];
				c.name = f[2];
				c.lat = Double.parseDouble(f[3]);
				c.lng = Double.parseDouble(f[4]);
				cities.add(c);
			} else if (f[0].equals("place")) {
				Place p = new Place();
				p.id = Integer.parseInt(f[1]);
				p.city = f[2];
				p.type = f[3];
				p.subtype = f[4];
				p.lat = Double.parseDouble(f[5]);
				p.lng = Double.parseDouble(f[6]);
				p.name = f[7];
				p.address = f[8];
				p.phone = f[9];
				p.cost = f[10];
				p.capacity = Integer.parseInt(f[11]);
				p.schedule = Integer.parseInt(f[12]);
				p.rating = Double.parseDouble(f[13]);
				p.info = f[14];
				places.add(p);
			} else if (f[0].equals("comment")) {
				Comment c = new Comment();
				c.id = Integer.parseInt(f[1]);
				c.place = Integer.parseInt(f[2]);
				c.author = f[3];
				c.sign = f[4];
				c.time = f[5];
				c.rating = Integer.parseInt(f[6]);
				c.text = f[7];
				comments.add(c);
			}
		}
	}

	synchronized String api(Map<String, String> p) {
		try {
			switch (String.valueOf(p.get("todo"))) {
			case "getCitiesNew":
				return cities();
			case "getCountsNew":
				return counts(p.get("city"), false);
			case "getCountsNarod":
				return counts(p.get("city"), true);
			case "getObjectsNew":
				return objects(p.get("city"), p.get("type"), Integer.parseInt(p.get("from")), false);
			case "getObjectsNarod":
				return objects(p.get("city"), p.get("type"), Integer.parseInt(p.get("from")), true);
			case "getObjectsByCoords":
				return nearby(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")),
						Double.parseDouble(p.get("radius")));
			case "addParkingByCoords":
			case "addParkingByAddress":
				return addPlace(p);
			case "getCommentsNew":
				return comments(Integer.parseInt(p.get("id")), p.get("who"));
			case "addCommentNew":
				return addComment(p);
			case "updateCommentNew":
			case "deleteCommentNew":
				return changeComment(p);
			default:
				return "error: unknown todo";
			}
		} catch (RuntimeException | JSONException e) {
			return "error: " + e;
		}
	}

	private String cities() throws JSONException {
		JSONObject result = new JSONObject();
		for (int i = 0; i < cities.size(); i++)
			result.put(String.valueOf(i), new JSONObject().put("city_key", cities.get(i).key)
					.put("city_name", cities.get(i).name));
		return result.toString();
	}

	private List<Place> of(String city, String type, boolean folk) {
		List<Place> result = new ArrayList<Place>();
		for (Place p : places)
			if (p.city.equals(city) && (type == null || p.type.equals(type)) && p.subtype.equals(FOLK) == folk)
				result.add(p);
		result.sort(Comparator.comparingInt(p -> p.id));
		return result;
	}

	private String counts(String city, boolean folk) throws JSONException {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Place p : of(city, null, folk))
			counts.merge(p.type, 1, Integer::sum);
		JSONObject result = new JSONObject();
		int i = 0;
		for (Map.Entry<String, Integer> e : counts.entrySet())
			result.put(String.valueOf(i++), new JSONObject().put("city", city).put("type", e.getKey())
					.put("count", String.valueOf(e.getValue())));
		return result.toString();
	}

	private static JSONObject json(Place p) throws JSONException {
		return new JSONObject().put("id", String.valueOf(p.id)).put("type", p.type).put("subtype", p.subtype)
				.put("lat", String.valueOf(p.lat)).put("lng", String.valueOf(p.lng)).put("name", p.name)
				.put("address", p.address).put("phone", p.phone).put("cost", p.cost)
				.put("capacity", String.valueOf(p.capacity)).put("schedule", String.valueOf(p.schedule))
				.put("rating", String.valueOf(p.rating)).put("info", p.info);
	}

	private String objects(String city, String type, int from, boolean folk) throws JSONException {
		List<Place> list = of(city, type, folk);
		JSONObject result = new JSONObject();
		// Paging by from: with 2500 matching places and from 2000, list positions 2000 to 2499 are
		// sent, and a from past the end gives {}.
		for (int i = from; i < Math.min(list.size(), from + PORTION); i++)
			result.put(String.valueOf(list.get(i).id), json(list.get(i)));
		return result.toString();
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The places within radius km, nearest first, at most 1000. */
	private String nearby(double lat, double lng, double radius) throws JSONException {
		List<Place> list = new ArrayList<Place>();
		for (Place p : places)
			if (distance(lat, lng, p.lat, p.lng) <= radius)
				list.add(p);
		list.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
		JSONObject result = new JSONObject();
		for (int i = 0; i < Math.min(list.size(), PORTION); i++)
			result.put(String.valueOf(list.get(i).id), json(list.get(i)));
		return result.toString();
	}

	/** The city that the text names, or null. */
	private City named(String text) {
		for (City c : cities)
			if (text != null && text.contains(c.name))
				return c;
		return null;
	}

	/** A new folk place: by coordinates it goes to the nearest city, by address to the city it names. */
	private String addPlace(Map<String, String> p) {
		Place place = new Place();
		place.lat = Double.parseDouble(p.get("lat"));
		place.lng = Double.parseDouble(p.get("lng"));
		City city;
		if (p.get("todo").equals("addParkingByAddress")) {
			city = named(p.get("address"));
			if (city == null)
				return "error: unknown address";
			place.lat = city.lat;
			place.lng = city.lng;
		} else {
			city = cities.get(0);
			for (City c : cities)
				if (distance(place.lat, place.lng, c.lat, c.lng) < distance(place.lat, place.lng, city.lat, city.lng))
					city = c;
		}
		int id = 0;
		for (Place other : places)
			id = Math.max(id, other.id);
		place.id = id + 1;
		place.city = city.name;
		place.subtype = FOLK;
		place.type = p.get("type");
		place.name = p.get("name");
		place.address = p.get("address");
		place.phone = "";
		place.cost = p.get("cost");
		place.capacity = Integer.parseInt(p.get("capacity"));
		place.schedule = Integer.parseInt(p.get("schedule"));
		place.info = p.get("description");
		places.add(place);
		return "ok";
	}

	private String comments(int place, String who) throws JSONException {
		JSONObject result = new JSONObject();
		for (Comment c : comments)
			if (c.place == place) {
				JSONObject o = new JSONObject().put("id", String.valueOf(c.id)).put("text", c.text)
						.put("sign", c.sign).put("time", c.time).put("rating", String.valueOf(c.rating));
				if (c.author.equals(who))
					o.put("canEdit", "1");
				result.put(String.valueOf(c.id), o);
			}
		return result.toString();
	}

	private String addComment(Map<String, String> p) {
		int place = Integer.parseInt(p.get("id"));
		boolean known = false;
		for (Place other : places)
			known |= other.id == place;
		if (!known)
			return "error: no such place";
		Comment c = new Comment();
		for (Comment other : comments)
			c.id = Math.max(c.id, other.id);
		c.id++;
		c.place = place;
		c.author = p.get("who");
		c.sign = p.get("sign");
		c.text = p.get("what");
		c.rating = Integer.parseInt(p.get("rating"));
		c.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		comments.add(c);
		return "ok";
	}

	/** Changes or deletes a comment, for its author only. */
	private String changeComment(Map<String, String> p) {
		for (Comment c : comments)
			if (String.valueOf(c.id).equals(p.get("id")) && c.author.equals(p.get("who"))) {
				if (p.get("todo").equals("deleteCommentNew")) {
					// Returning right after the remove keeps the for-each from going on over the
					// changed list.
					comments.remove(c);
				} else {
					c.text = p.get("what");
					c.rating = Integer.parseInt(p.get("rating"));
				}
				return "ok";
			}
		return "error: not the author's comment";
	}

	/** The geocoder's answer: the position, "lng lat", of the city that the query names. */
	synchronized String geocode(String query) {
		try {
			JSONArray members = new JSONArray();
			// Only a query containing a known city's name finds anything, and then that city's
			// position; the Yandex geocoder also resolves streets and addresses, and other query
			// parameters, such as format, are ignored here.
			City city = named(query);
			if (city != null)
				members.put(new JSONObject().put("GeoObject",
						new JSONObject().put("Point", new JSONObject().put("pos", city.lng + " " + city.lat))));
			return new JSONObject().put("response", new JSONObject().put("GeoObjectCollection",
					new JSONObject().put("featureMember", members))).toString();
		} catch (JSONException e) {
			return "error: " + e;
		}
	}

	private static Map<String, String> parse(String text) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return result;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		return parse(query == null ? "" : query);
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
