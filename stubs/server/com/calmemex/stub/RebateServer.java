/*
 * Stand-in for the rebate REST server the app talks to (m.service.example, api.lookup.example and
 * m.rebates.example, pointed at 127.0.0.1 by stubs/hosts), for the tests and the start.
 * Listens on port 80 of the address the hosts file gives m.service.example (127.0.0.1) and answers
 * /rebatelocator/rest/<name>/k=v&k=v by computing from the data file stubs/server/rebate-data.json
 * (or -Drebate.data=<file>); serves the placeholder images the data names from the images/ folder
 * next to it at /rebatelocator/images/<name>.png.
 */
package com.calmemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebateServer {

	public static final int PORT = 80;
	private static final String KEY = RebateServer.class.getName();	// holds the HttpServer JVM-wide
	private static final double EARTH_RADIUS_MILES = 3959;
	private static final double FEET_BELOW_MILES = 0.1;

	private static final Map<String, String> RESPONSE_NAMES = new HashMap<>();
	static {
		RESPONSE_NAMES.put("categories", "GetCategoryResponse");
		RESPONSE_NAMES.put("retailers", "GetRetailerResponse");
		RESPONSE_NAMES.put("stores", "GetStoreResponse");
		RESPONSE_NAMES.put("rebates", "GetRebateResponse");
		RESPONSE_NAMES.put("rebateDetails", "GetRebateDetailsResponse");
		RESPONSE_NAMES.put("rebateSubmissions", "GetRebateSubmissionResponse");
		RESPONSE_NAMES.put("cards", "GetCardResponse");
	}

	private static RebateServer running;

	private final HttpServer server;
	private JSONObject data;
	private File images;
	private final Map<Long, JSONObject> categories = new LinkedHashMap<>();	// categories and subcategories by id
	private final Map<Long, Long> parents = new HashMap<>();					// subcategory id -> category id
	private final Map<Long, JSONObject> retailers = new LinkedHashMap<>();
	private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
	private final Map<Long, JSONObject> rebates = new LinkedHashMap<>();

	/** Starts the server once per JVM (also across class loaders) and returns the running one. */
	public static RebateServer start() {
		synchronized (System.getProperties()) {
			Object shared = System.getProperties().get(KEY);
			if (running != null && running.server == shared)
				return running;
			if (shared instanceof HttpServer) {
				running = new RebateServer((HttpServer) shared);
				return running;
			}
			try {
				File file = new File(System.getProperty("rebate.data", "stubs/server/rebate-data.json"));
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("m.service.example"), PORT), 0);
				RebateServer rebateServer = new RebateServer(server);
				rebateServer.load(file);
				server.createContext("/", rebateServer::handle);
				server.setExecutor(Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "RebateServer");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				System.getProperties().put(KEY, server);
				running = rebateServer;
				return running;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public void stop() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(KEY) == server) {
				server.stop(0);
				System.getProperties().remove(KEY);
			}
			if (running == this)
				running = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("RebateServer listening on http://127.0.0.1:" + PORT + "/rebatelocator/");
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	private RebateServer(HttpServer server) {
		this.server = server;
	}

	private void load(File file) throws IOException {
		images = new File(file.getAbsoluteFile().getParentFile(), "images");
		try {
			data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (JSONObject category : objects(data.getJSONArray("categories"))) {
				categories.put(category.getLong("id"), category);
				for (JSONObject sub : objects(category.optJSONArray("subCategories"))) {
					categories.put(sub.getLong("id"), sub);
					parents.put(sub.getLong("id"), category.getLong("id"));
				}
			}
			for (JSONObject retailer : objects(data.getJSONArray("retailers")))
				retailers.put(retailer.getLong("id"), retailer);
			for (JSONObject store : objects(data.getJSONArray("stores")))
				stores.put(store.getLong("id"), store);
			for (JSONObject rebate : objects(data.getJSONArray("rebates")))
				rebates.put(rebate.getLong("id"), rebate);
		} catch (JSONException e) {
			throw new IOException("unreadable " + file, e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/rebatelocator/images/")) {
				String name = path.substring("/rebatelocator/images/".length());
				File image = new File(images, name);
				if (name.matches("[A-Za-z0-9_-]+\\.png") && image.isFile())
					send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
				else
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String[] parts = path.startsWith("/rebatelocator/rest/")
					? path.substring("/rebatelocator/rest/".length()).split("/", -1) : new String[0];
			String responseName = parts.length > 0 ? RESPONSE_NAMES.get(parts[0]) : null;
			if (responseName == null || parts.length > 2) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> params = params(parts.length == 2 ? parts[1] : "");
			JSONObject body;
			int code = 200;
			try {
				body = new JSONObject().put(responseName, answer(parts[0], params));
			} catch (IllegalArgumentException e) {	// missing or malformed parameter
				code = 400;
				body = new JSONObject().put(responseName, new JSONObject().put("status", "INVALID_REQUEST"));
			}
			send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | JSONException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Parses the last path segment "k=v&k=v" (values URL-encoded, '+' is a space). */
	private static Map<String, String> params(String segment) {
		Map<String, String> params = new HashMap<>();
		for (String pair : segment.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	// ---- answers ----

	private JSONObject answer(String name, Map<String, String> params) throws JSONException {
		int limit = params.containsKey("limit") ? (int) number(params, "limit") : -1;
		switch (name) {
			case "categories": return categoriesAnswer(limit);
			case "retailers": return retailersAnswer(limit);
			case "stores": return storesAnswer(params, limit);
			case "rebates": return rebatesAnswer(params, limit);
			case "rebateDetails": return rebateDetailsAnswer(params);
			case "rebateSubmissions": return submissionsAnswer(params, limit);
			default: return cardsAnswer(params);
		}
	}

	private JSONObject categoriesAnswer(int limit) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject category : objects(data.getJSONArray("categories"))) {
			JSONArray subs = new JSONArray();
			for (JSONObject sub : objects(category.optJSONArray("subCategories")))
				subs.put(idName(sub));
			out.add(idName(category).put("subCategories", subs));
		}
		return result("categories", out, limit);
	}

	private JSONObject retailersAnswer(int limit) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject retailer : retailers.values()) {
			out.add(new JSONObject()
					.put("id", retailer.getLong("id"))
					.put("name", retailer.getString("name"))
					.put("defaultStoreId", retailer.getLong("defaultStoreId"))
					.put("logoURL", retailer.optString("logoURL"))
					.put("typeId", retailer.getInt("typeId")));
		}
		return result("retailers", out, limit);
	}

	/** Stores within radius miles of lat/lng, nearest first; optionally only those carrying rebateId. */
	private JSONObject storesAnswer(Map<String, String> params, int limit) throws JSONException {
		double lat = number(params, "lat");
		double lng = number(params, "lng");
		double radius = number(params, "radius");
		long rebateId = params.containsKey("rebateId") ? (long) number(params, "rebateId") : 0;
		boolean withCategories = "1".equals(params.get("cats"));

		List<JSONObject> found = new ArrayList<>();
		Map<JSONObject, Double> distances = new HashMap<>();
		for (JSONObject store : stores.values()) {
			JSONObject contact = store.getJSONObject("contactInfo");
			double miles = distanceInMiles(lat, lng, contact.getDouble("lat"), contact.getDouble("lng"));
			if (miles > radius)
				continue;
			if (rebateId > 0 && !ids(store.optJSONArray("rebates")).contains(rebateId))
				continue;
			found.add(store);
			distances.put(store, miles);
		}
		found.sort(Comparator.comparingDouble(distances::get));

		List<JSONObject> out = new ArrayList<>();
		for (JSONObject store : found) {
			JSONObject retailer = retailers.get(store.getLong("retailerId"));
			JSONObject contact = store.getJSONObject("contactInfo");
			double miles = distances.get(store);
			boolean feet = miles < FEET_BELOW_MILES;
			JSONObject item = new JSONObject()
					.put("id", store.getLong("id"))
					.put("name", store.getString("name"))
					.put("count", store.optJSONArray("rebates") == null ? 0 : store.getJSONArray("rebates").length())
					.put("typeId", store.getInt("typeId"))
					.put("retailerId", store.getLong("retailerId"))
					.put("distance", feet ? (Object) Math.round(miles * 5280) : (Object) (Math.round(miles * 100) / 100.0))
					.put("distUnit", feet ? "feet" : "mile")
					.put("logoURL", store.optString("logoURL", retailer.optString("logoURL")))
					.put("mapLogoURL", store.optString("mapLogoURL", retailer.optString("mapLogoURL")))
					.put("bannerURL", store.optString("bannerURL", retailer.optString("bannerURL")))
					.put("contactInfo", new JSONObject(contact.toString()));
			if (withCategories)
				item.put("categories", storeCategories(store));
			out.add(item);
		}
		return result("stores", out, limit);
	}

	/** The store's own categories plus those of its rebates' products, as categories with subcategories. */
	private JSONArray storeCategories(JSONObject store) throws JSONException {
		Set<Long> ids = new LinkedHashSet<>(ids(store.optJSONArray("categories")));
		for (long rebateId : ids(store.optJSONArray("rebates")))
			for (JSONObject product : objects(rebates.get(rebateId).optJSONArray("products")))
				ids.addAll(ids(product.optJSONArray("categories")));
		JSONArray out = new JSONArray();
		for (JSONObject category : objects(data.getJSONArray("categories"))) {
			JSONArray subs = new JSONArray();
			for (JSONObject sub : objects(category.optJSONArray("subCategories")))
				if (ids.contains(sub.getLong("id")))
					subs.put(idName(sub));
			if (ids.contains(category.getLong("id")) || subs.length() > 0)
				out.put(idName(category).put("subCategories", subs));
		}
		return out;
	}

	/** Rebates of a store (storeId) or of a category or subcategory (catId; a category takes in its subcategories). */
	private JSONObject rebatesAnswer(Map<String, String> params, int limit) throws JSONException {
		List<JSONObject> matched = new ArrayList<>();
		if (params.containsKey("storeId")) {
			JSONObject store = stores.get((long) number(params, "storeId"));
			if (store != null)
				for (long rebateId : ids(store.optJSONArray("rebates")))
					matched.add(rebates.get(rebateId));
		} else if (params.containsKey("catId")) {
			long catId = (long) number(params, "catId");
			for (JSONObject rebate : rebates.values()) {
				boolean inCategory = false;
				for (JSONObject product : objects(rebate.optJSONArray("products")))
					for (long id : ids(product.optJSONArray("categories")))
						inCategory |= id == catId || Long.valueOf(catId).equals(parents.get(id));
				if (inCategory)
					matched.add(rebate);
			}
		} else {
			throw new IllegalArgumentException("storeId or catId");
		}

		List<JSONObject> out = new ArrayList<>();
		for (JSONObject rebate : matched) {
			JSONArray products = new JSONArray();
			for (JSONObject product : objects(rebate.optJSONArray("products"))) {
				JSONArray cats = new JSONArray();
				for (long id : ids(product.optJSONArray("categories")))
					cats.put(idName(categories.get(id)));
				products.put(new JSONObject().put("name", product.getString("name")).put("categories", cats));
			}
			out.add(new JSONObject()
					.put("id", rebate.getLong("id"))
					.put("logoURL", rebate.optString("logoURL"))
					.put("typeId", rebate.getInt("typeId"))
					.put("products", products));
		}
		return result("rebates", out, limit);
	}

	private JSONObject rebateDetailsAnswer(Map<String, String> params) throws JSONException {
		JSONObject rebate = rebates.get((long) number(params, "rebateId"));
		List<JSONObject> out = new ArrayList<>();
		if (rebate != null)
			out.add(new JSONObject(rebate.getJSONObject("details").toString()));
		return result("rebateDetails", out, -1);
	}

	/** Submissions by trackNum, or by firstName + lastName + zip (names ignore case). */
	private JSONObject submissionsAnswer(Map<String, String> params, int limit) throws JSONException {
		String trackNum = params.get("trackNum");
		if (trackNum == null && !(params.containsKey("firstName") && params.containsKey("lastName") && params.containsKey("zip")))
			throw new IllegalArgumentException("trackNum or firstName, lastName and zip");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject submission : objects(data.getJSONArray("rebateSubmissions"))) {
			boolean match = trackNum != null
					? submission.getString("trackNum").equalsIgnoreCase(trackNum.trim())
					: submission.getString("firstName").equalsIgnoreCase(params.get("firstName").trim())
						&& submission.getString("lastName").equalsIgnoreCase(params.get("lastName").trim())
						&& submission.getJSONObject("demogInfo").getString("zip").equals(params.get("zip").trim());
			if (match) {
				JSONObject item = new JSONObject(submission.toString());
				item.remove("firstName");
				item.remove("lastName");
				out.add(item);
			}
		}
		return result("rebateSubmission", out, limit);
	}

	/** Cards by trackNums, one tracking number or several separated by commas. */
	private JSONObject cardsAnswer(Map<String, String> params) throws JSONException {
		String trackNums = params.get("trackNums");
		if (trackNums == null)
			throw new IllegalArgumentException("trackNums");
		List<String> wanted = new ArrayList<>();
		for (String t : trackNums.split(","))
			wanted.add(t.trim().toUpperCase());
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject card : objects(data.getJSONArray("cards")))
			if (wanted.contains(card.getString("trackingNumber").toUpperCase()))
				out.add(new JSONObject(card.toString()));
		return result("card", out, -1);
	}

	// ---- helpers ----

	private static JSONObject result(String arrayName, List<JSONObject> items, int limit) throws JSONException {
		if (limit >= 0 && items.size() > limit)
			items = items.subList(0, limit);
		return new JSONObject()
				.put("status", items.isEmpty() ? "ZERO_RESULTS" : "OK")
				.put(arrayName, new JSONArray(items));
	}

	private static JSONObject idName(JSONObject from) throws JSONException {
		return new JSONObject().put("id", from.getLong("id")).put("name", from.getString("name"));
	}

	private static double number(Map<String, String> params, String key) {
		String value = params.get(key);
		if (value == null)
			throw new IllegalArgumentException("missing " + key);
		double d = Double.parseDouble(value.trim());	// NumberFormatException is an IllegalArgumentException
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new IllegalArgumentException("bad " + key);
		return d;
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	private static List<Long> ids(JSONArray array) throws JSONException {
		List<Long> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.getLong(i));
		return list;
	}

	static double distanceInMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
