/*
 * Stand-in servers for every host that the app calls (see stubs/hosts, which points them at 127.0.0.1):
 * the news, newspaper and portal sites, the forecast API of www.google.com and the Facebook graph.
 * One JVM of its own, run by `mvn test` and by the start: port 80 answers each host by its Host header,
 * port 443 answers graph.facebook.com and news.example's uploads with the self-signed certificate that the build makes.
 *
 * It answers from stubs/data/<host>/<path>:
 *  - a file is served as it is;
 *  - <name>.zip is zipped from the folder <name>.zip/, <name>.xml is listed from the item files of <name>/;
 *  - news_message.php?news_id= looks the article up by its id in the zip folders, /ig/api?weather=<city>
 *    looks the forecast up in www.google.com/ig/forecasts.txt, graph /me is the profile for a token;
 *  - a POST is stored under target/stubs/received/<host>/<path>: forms as a line each in <path>.txt,
 *    multipart files under their file name; the graph's feed answers the new post's id.
 * A host/path line in target/stubs/down makes that path answer 503, so that tests can take a server down.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final Path DATA = Paths.get("stubs/data");
	static final Path RECEIVED = Paths.get("target/stubs/received");
	static final Path DOWN = Paths.get("target/stubs/down");
	static final Pattern ITEM = Pattern.compile("<item>\\s*<\\w+>([^<]*)</\\w+>\\s*<\\w+>[^<]*</\\w+>\\s*<\\w+>[^<]*</\\w+>\\s*<\\w+>([^<]*)</\\w+>");

	public static void main(String[] args) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubServer::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream("target/stubs/tls/keystore.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", StubServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.out.println("stub servers ready on 127.0.0.1:80 and :443");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (Files.exists(DOWN) && Files.readAllLines(DOWN).contains(host + path)) {
				send(ex, 503, "text/plain", "down".getBytes());
			} else if (ex.getRequestMethod().equals("POST")) {
				post(ex, host, path, ex.getRequestBody().readAllBytes());
			} else {
				get(ex, host, path, query == null ? "" : query);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes());
		} finally {
			ex.close();
		}
	}

	static void get(HttpExchange ex, String host, String path, String query) throws IOException {
		Path file = DATA.resolve(host + path).normalize();
		if (!file.startsWith(DATA.resolve(host))) {
			send(ex, 404, "text/plain", "not found".getBytes());
		} else if (path.endsWith("/news_message.php")) {
			String body = article(param(query, "news_id"));
			send(ex, body == null ? 404 : 200, "text/html; charset=utf-8", String.valueOf(body).getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("www.google.com") && path.equals("/ig/api")) {
			String xml = forecast(param(query, "weather"));
			send(ex, xml == null ? 404 : 200, "text/xml; charset=utf-8", String.valueOf(xml).getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("graph.facebook.com") && path.equals("/me")) {
			// Any non-empty token signs in here, unlike the real graph, which checks the token.
			boolean signedIn = !param(query, "access_token").isEmpty();
			send(ex, signedIn ? 200 : 400, "application/json",
					signedIn ? Files.readAllBytes(DATA.resolve(host + "/me.json")) : "{\"error\":\"no access token\"}".getBytes());
		} else if (Files.isRegularFile(file)) {
			send(ex, 200, type(path), Files.readAllBytes(file));
		} else if (path.endsWith(".zip") && Files.isDirectory(file)) {
			send(ex, 200, "application/zip", zip(file));
		} else if (path.endsWith(".xml") && Files.isDirectory(Paths.get(file.toString().replaceFirst("\\.xml$", "")))) {
			send(ex, 200, "text/xml; charset=utf-8", list(Paths.get(file.toString().replaceFirst("\\.xml$", ""))));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	static void post(HttpExchange ex, String host, String path, byte[] body) throws IOException {
		Path target = RECEIVED.resolve(host + path);
		Files.createDirectories(target.getParent());
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/form-data")) {
			String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(Pattern.quote(boundary))) {
				Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(part);
				int start = part.indexOf("\r\n\r\n");
				if (name.find() && start > 0) {
					String content = part.substring(start + 4, part.lastIndexOf("\r\n"));
					Files.write(target.resolveSibling(name.group(1)), content.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			send(ex, 200, "text/plain", "OK".getBytes());
			return;
		}
		Path log = target.resolveSibling(target.getFileName() + ".txt");
		synchronized (StubServer.class) {
			Files.write(log, (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			if (host.equals("graph.facebook.com") && path.endsWith("/feed")) {
				Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(\\w+)\"").matcher(Files.readString(DATA.resolve(host + "/me.json")));
				id.find();
				// Post ids here count the lines logged for this feed, unlike the real graph, which
				// issues its own ids.
				String post = id.group(1) + "_" + Files.readAllLines(log).size();
				send(ex, 200, "application/json", ("{\"id\":\"" + post + "\"}").getBytes());
				return;
			}
		}
		send(ex, 200, "text/plain", "OK".getBytes());
	}

	/** The content of the article with this id, from the item lists of every zip folder. */
	static String article(String id) throws IOException {
		try (Stream<Path> files = Files.walk(DATA)) {
			for (Path xml : files.filter(p -> p.toString().endsWith(".xml") && p.toString().contains(".zip/")).collect(Collectors.toList())) {
				Matcher item = ITEM.matcher(Files.readString(xml));
				while (item.find()) {
					if (item.group(1).trim().equals(id)) {
						return item.group(2).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
					}
				}
			}
		}
		return null;
	}

	/** The day's forecast for a city, from the lines "city, low, high, icon, condition" (tab separated). */
	static String forecast(String city) throws IOException {
		for (String line : Files.readAllLines(DATA.resolve("www.google.com/ig/forecasts.txt"))) {
			String[] f = line.split("\t");
			if (f[0].equals(city)) {
				// Only today's forecast is given, with no current_conditions, unlike Google's
				// weather replies, which held several days.
				return "<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather><forecast_information><city data=\"" + city
						+ "\"/></forecast_information><forecast_conditions><day_of_week data=\"today\"/><low data=\"" + f[1]
						+ "\"/><high data=\"" + f[2] + "\"/><icon data=\"" + f[3] + "\"/><condition data=\"" + f[4]
						+ "\"/></forecast_conditions></weather></xml_api_reply>";
			}
		}
		return null;
	}

	static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path p : files.sorted().collect(Collectors.toList())) {
				if (p.equals(dir)) {
					continue;
				}
				String name = dir.relativize(p).toString().replace('\\', '/');
				zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
				if (Files.isRegularFile(p)) {
					zip.write(Files.readAllBytes(p));
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** An rss list of the item files in a folder, in the order of their names. */
	static byte[] list(Path dir) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss>\n<channel>\n");
		try (Stream<Path> files = Files.list(dir)) {
			for (Path p : files.sorted().collect(Collectors.toList())) {
				xml.append(Files.readString(p));
			}
		}
		return xml.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	static String type(String path) {
		if (path.endsWith(".png") || path.endsWith("/picture")) {
			return "image/png";
		}
		return path.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
