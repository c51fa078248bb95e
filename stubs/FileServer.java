/*
 * Stand-in for the file server that FdfsUtil talks to, for tests and tries only: written from
 * FdfsUtil's calls, on the JDK alone, with the files kept in memory. Thumbnails and video captures
 * are not served. Start: java stubs/FileServer.java PORT APPID APPSECRET
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FileServer implements HttpHandler {

	private static final Pattern FIELD = Pattern.compile("[ ;]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern RENEWAL = Pattern.compile("\"(fileid|expireTime)\":\"?([^\",}]*)");

	private String appId;
	private String appSecret;
	private Map<String, String> users = new HashMap<>();
	private Map<String, StoredFile> files = new HashMap<>();

	static class StoredFile {
		String owner;
		String name;
		int perm;
		long expireTime;
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		StoredFile(String owner, String name, String perm, String expires) {
			this.owner = owner;
			this.name = name;
			this.perm = Integer.parseInt(perm);
			this.expireTime = Long.parseLong(expires);
		}

		boolean live() {
			return expireTime == 0 || expireTime >= System.currentTimeMillis();
		}
	}

	static class Refusal extends Exception {
		int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private FileServer(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	/**
	 * Starts the stand-in on 127.0.0.1; port 0 takes a free one.
	 */
	public static HttpServer start(int port, String appId, String appSecret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new FileServer(appId, appSecret));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			body = answer(exchange);
		} catch (Exception e) {
			status = e instanceof Refusal ? ((Refusal) e).status : 400;
			body = json("{\"errorCode\":" + status + ",\"message\":" + quote(String.valueOf(e.getMessage())) + "}");
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private byte[] answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String queryString = exchange.getRequestURI().getRawQuery();
		for (String pair : queryString == null ? new String[0] : queryString.split("&")) {
			query.put(pair.substring(0, pair.indexOf('=')),
					URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		String ts = query.get("ts");
		if (path.equals("/time")) {
			return json("{\"timestamp\":" + System.currentTimeMillis() + "}");
		}
		if (path.equals("/addUser")) {
			if (!appId.equals(query.get("appid"))) {
				throw new Refusal(403, "appid错误");
			}
			check(query.get("name") + ts + appId, appSecret, query);
			String userId = UUID.randomUUID().toString().replace("-", "");
			String userSecret = UUID.randomUUID().toString().replace("-", "");
			users.put(userId, userSecret);
			return json("{\"userId\":" + quote(userId) + ",\"userSecret\":" + quote(userSecret) + "}");
		}
		if (exchange.getRequestMethod().equals("POST")) {
			// Upload, trunk and renewal are signed alike: userid followed by ts.
			String userId = query.get("userid");
			if (!users.containsKey(userId)) {
				throw new Refusal(403, "用户不存在");
			}
			check(userId + ts, users.get(userId), query);
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.equals("/upload")) {
				return upload(userId, exchange.getRequestHeaders().getFirst("Content-Type"), body);
			} else if (path.equals("/trunkupload")) {
				return trunkupload(userId, exchange.getRequestHeaders(), body);
			} else if (path.equals("/renewal")) {
				return renewal(userId, new String(body, StandardCharsets.UTF_8));
			}
			throw new Refusal(404, "接口不存在");
		}
		// GET /{fileid}, /info/{fileid} and /delete/{fileid}
		String prefix = path.substring(0, path.lastIndexOf('/') + 1);
		String fileid = path.substring(prefix.length());
		StoredFile file = find(fileid);
		if (file.perm == 0 || prefix.equals("/delete/")) {
			check((prefix.equals("/") ? "" : prefix) + fileid + ts, users.get(file.owner), query);
		}
		if (prefix.equals("/")) {
			return file.data.toByteArray();
		} else if (prefix.equals("/info/")) {
			return json("{\"fileid\":" + quote(fileid) + ",\"filename\":" + quote(file.name)
					+ ",\"filesize\":" + file.data.size() + ",\"perm\":" + file.perm
					+ ",\"expireTime\":" + file.expireTime + "}");
		} else if (prefix.equals("/delete/")) {
			files.remove(fileid);
			return json("{}");
		}
		throw new Refusal(404, "接口不存在");
	}

	private byte[] upload(String userId, String contentType, byte[] body) throws IOException {
		// Parts are cut on the ISO-8859-1 text, which keeps each byte; headers are UTF-8.
		String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
		Map<String, String> fields = new HashMap<>();
		List<String[]> uploads = new ArrayList<>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1),
					StandardCharsets.UTF_8);
			String content = part.substring(end + 4, part.length() - 2);
			Matcher filename = FILENAME.matcher(head);
			Matcher name = FIELD.matcher(head);
			if (filename.find()) {
				uploads.add(new String[] { filename.group(1), content });
			} else if (name.find()) {
				fields.put(name.group(1), content);
			}
		}
		List<String> answer = new ArrayList<>();
		for (String[] upload : uploads) {
			StoredFile file = new StoredFile(userId, upload[0], fields.get("perm"), fields.get("expires"));
			file.data.write(upload[1].getBytes(StandardCharsets.ISO_8859_1));
			answer.add("{\"fileid\":" + quote(store(file)) + ",\"filename\":" + quote(file.name) + "}");
		}
		return json("[" + String.join(",", answer) + "]");
	}

	private byte[] trunkupload(String userId, Headers headers, byte[] body) throws Exception {
		// A chunk without a fileid starts a new file; the others are appended to theirs.
		String fileid = headers.getFirst("fileid");
		StoredFile file;
		if (fileid == null || fileid.isEmpty()) {
			file = new StoredFile(userId, URLDecoder.decode(headers.getFirst("filename"), StandardCharsets.UTF_8),
					headers.getFirst("perm"), headers.getFirst("expires"));
			fileid = store(file);
		} else {
			file = find(fileid);
			if (!file.owner.equals(userId)) {
				throw new Refusal(403, "无权操作该文件");
			}
		}
		file.data.write(body);
		return json("{\"fileid\":" + quote(fileid) + ",\"offset\":" + file.data.size() + "}");
	}

	private byte[] renewal(String userId, String body) {
		List<String> renewed = new ArrayList<>();
		for (String item : body.split("}")) {
			Map<String, String> values = new HashMap<>();
			Matcher matcher = RENEWAL.matcher(item);
			while (matcher.find()) {
				values.put(matcher.group(1), matcher.group(2));
			}
			StoredFile file = files.get(values.get("fileid"));
			if (file != null && file.owner.equals(userId) && file.live()) {
				file.expireTime = Long.parseLong(values.get("expireTime"));
				renewed.add(quote(values.get("fileid")));
			}
		}
		return json(renewed.isEmpty() ? "{}" : "[" + String.join(",", renewed) + "]");
	}

	private String store(StoredFile file) {
		String fileid = UUID.randomUUID().toString().replace("-", "");
		files.put(fileid, file);
		return fileid;
	}

	private StoredFile find(String fileid) throws Refusal {
		StoredFile file = files.get(fileid);
		if (file == null || !file.live()) {
			throw new Refusal(404, "文件不存在");
		}
		return file;
	}

	/**
	 * Refuses a request whose sign is not HMAC-SHA1 of data with key, or whose ts is past.
	 */
	private static void check(String data, String key, Map<String, String> query) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder sign = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
			sign.append(String.format("%02x", b));
		}
		if (!sign.toString().equals(query.get("sign"))) {
			throw new Refusal(403, "签名错误");
		}
		if (Long.parseLong(query.get("ts")) < System.currentTimeMillis()) {
			throw new Refusal(403, "链接已过期");
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] json(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
