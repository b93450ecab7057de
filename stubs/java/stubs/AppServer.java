package stubs;

import com.ralnoza.androidclient.util.Base64Utils;
import com.ralnoza.androidclient.util.DesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the app's application server, which is not part of this project. It speaks the
 * protocol of services/DataService (RSA/DES key exchange, DES-encrypted parameters, session
 * cookie, 401 for an unknown session) on 127.0.0.1 and computes every answer from the request and
 * the plain data files of the site directory (stubs/site):
 * <ul>
 * <li>app.json: the app instance; "launch", "pilot" and "main" name the page instances to send.</li>
 * <li>pages/P.json: page definitions (page.shtml?path=P).</li>
 * <li>instances/X.json: the page instance of the URL {contextPath}/X.shtml.</li>
 * <li>styles/*.json: style classes, joined into styleSheet.shtml.</li>
 * <li>records/R.json: records paged into record lists whose instance names "records": R.</li>
 * <li>forms/F.json: what the form action {contextPath}/forms/F.shtml checks and answers.</li>
 * <li>files/...: images, downloads and video, served with Content-Length and by Range; a link
 * that asks for rate=N (bytes a second) is sent that slowly, so a download can be watched.</li>
 * <li>{contextPath}/videos/NAME.shtml: the video player's POST, answered {"url": the file files/video/NAME.mp4}.</li>
 * </ul>
 * Timestamps (mobile.modified, styleSheetModified) are the files' modification times.
 */
public class AppServer {
	public static final String CONTEXT_PATH = "/site"; //与strings.xml的contextPath一致
	private final File site;
	private final int port; //strings.xml的serverURL中的端口
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); //cookie -> DES密钥
	/** Requests seen, as "METHOD path?decrypted query[ decrypted form][ Range: bytes=B-E]" (for tests and the start command's log). */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Form submissions stored by the form actions: form name -> posted values (repeated names joined with ","). */
	public final Map<String, Map<String, String>> submissions = new ConcurrentHashMap<String, Map<String, String>>();
	private HttpServer server;

	public AppServer(File site, int port) {
		this.site = site;
		this.port = port;
	}

	public AppServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			}
			catch(Throwable e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
			}
			finally {
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if(!path.startsWith(CONTEXT_PATH + "/")) {
			send(exchange, 404, "text/plain", new byte[0], null);
			return;
		}
		path = path.substring(CONTEXT_PATH.length());
		Map<String, String> query = parse(rawQuery);
		if("/".equals(path) && "POST".equals(exchange.getRequestMethod())) { //握手:用客户端公钥加密新的会话密钥
			handshake(exchange, query.get("mobile.systemVersion"), parse(body).get("mobile.publicKey"));
			return;
		}
		String key = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
		if(key==null) {
			send(exchange, 401, "text/plain", new byte[0], null);
			return;
		}
		decrypt(query, key);
		Map<String, String> form = parse(body);
		decrypt(form, key);
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + (form.isEmpty() ? "" : " " + form) + (range==null ? "" : " Range: " + range));
		if(path.startsWith("/files/")) {
			sendFile(exchange, new File(site, path.substring(1)), query.get("rate"));
			return;
		}
		Object json = route(path, query, form);
		if(json==null) {
			send(exchange, 404, "text/plain", new byte[0], null);
			return;
		}
		send(exchange, 200, "application/json", stamp(json).toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private void handshake(HttpExchange exchange, String systemVersion, String publicKey) throws Exception {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder desKey = new StringBuilder();
		for(int i = 0; i < 8; i++) {
			desKey.append(chars.charAt(random.nextInt(chars.length())));
		}
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] wrapped = cipher.doFinal(DesUtils.desBase64Encrypt(desKey.toString(), systemVersion, "utf-8", "DES").getBytes(StandardCharsets.UTF_8));
		String session = UUID.randomUUID().toString();
		sessions.put("SESSION=" + session, desKey.toString());
		send(exchange, 200, "text/plain", Base64Utils.encode(wrapped).getBytes(StandardCharsets.UTF_8), "SESSION=" + session + "; Path=/");
	}

	/**
	 * JSON answer of a route, or null (404)
	 */
	private Object route(String path, Map<String, String> query, Map<String, String> form) throws Exception {
		if("/mobile/app.shtml".equals(path)) {
			JSONObject app = read("app.json");
			JSONArray pageInstances = new JSONArray();
			pageInstances.put(instance(app.getString("launch")));
			if("true".equals(query.get("mobile.pilot"))) {
				pageInstances.put(instance(app.getString("pilot")));
			}
			pageInstances.put(instance(app.getString("main")));
			app.remove("launch");
			app.remove("pilot");
			app.remove("main");
			app.put("pageInstances", pageInstances);
			app.put("styleSheetModified", modified(new File(site, "styles")));
			return app;
		}
		if("/mobile/page.shtml".equals(path)) {
			return read("pages/" + query.get("path") + ".json");
		}
		if("/mobile/styleSheet.shtml".equals(path)) {
			JSONArray classes = new JSONArray();
			File[] files = new File(site, "styles").listFiles();
			Arrays.sort(files);
			for(File file : files) {
				JSONArray fileClasses = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("classes");
				for(int i = 0; i < fileClasses.length(); i++) {
					classes.put(fileClasses.get(i));
				}
			}
			return new JSONObject().put("classes", classes);
		}
		if("/mobile/listFiles.shtml".equals(path)) { //files/fileType/下的文件
			JSONArray list = new JSONArray();
			File[] files = new File(site, "files/" + query.get("fileType")).listFiles();
			Arrays.sort(files);
			for(File file : files) {
				list.put(new JSONObject().put("name", file.getName()).put("url", CONTEXT_PATH + "/files/" + query.get("fileType") + "/" + file.getName()));
			}
			return list;
		}
		if(path.startsWith("/videos/") && path.endsWith(".shtml")) { //视频: 回答要播放的文件
			String file = "files/video/" + path.substring("/videos/".length(), path.length() - ".shtml".length()) + ".mp4";
			return new File(site, file).isFile() ? new JSONObject().put("url", CONTEXT_PATH + "/" + file) : null;
		}
		if(path.startsWith("/forms/")) {
			return submit(path.substring("/forms/".length(), path.length() - ".shtml".length()), form);
		}
		if(!path.endsWith(".shtml") || !new File(site, "instances" + path.replace(".shtml", ".json")).isFile()) {
			return null;
		}
		String name = path.substring(1, path.length() - ".shtml".length());
		if(query.containsKey("mobile.fetch")) { //单个元素的当前实例(包括懒加载部分)
			JSONObject element = findElement(read("instances/" + name + ".json"), query.get("mobile.fetch"));
			if(element==null) return null;
			expand(element, false);
			return new JSONObject().put("elementInstances", new JSONArray().put(element));
		}
		if(query.containsKey("mobile.loadMore")) { //该部分(滚动视图)内各记录列表的第page页
			JSONObject element = findElement(read("instances/" + name + ".json"), query.get("mobile.loadMore"));
			if(element==null) return null;
			JSONArray lists = new JSONArray();
			pages(element, Integer.parseInt(query.get("page")), lists);
			return new JSONObject().put("elementInstances", lists);
		}
		return instance(name);
	}

	/**
	 * Page instance of instances/NAME.json: the record lists filled with their first page, the
	 * lazy parts ("lazy": true) left out.
	 */
	private JSONObject instance(String name) throws Exception {
		JSONObject instance = read("instances/" + name + ".json");
		expand(instance, true);
		return instance;
	}

	private void expand(JSONObject element, boolean withoutLazy) throws Exception {
		if(element.has("records")) {
			JSONObject records = page(element, 1);
			element.put("elementInstances", records.getJSONArray("elementInstances"));
			element.put("recordCount", records.getInt("recordCount"));
		}
		JSONArray children = element.optJSONArray("elementInstances");
		for(int i = children==null ? -1 : children.length() - 1; i >= 0; i--) {
			JSONObject child = children.optJSONObject(i);
			if(child!=null && child.optBoolean("lazy") && withoutLazy) {
				children.remove(i); //懒加载部分通过mobile.fetch获取
			}
			else if(child!=null) {
				expand(child, withoutLazy);
			}
		}
	}

	/**
	 * Page N of the records of a record list instance ("records": file, "pageSize": n)
	 */
	private JSONObject page(JSONObject element, int page) throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(site, "records/" + element.getString("records") + ".json").toPath()), StandardCharsets.UTF_8));
		int size = element.optInt("pageSize", all.length());
		JSONArray records = new JSONArray();
		for(int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
			records.put(all.get(i));
		}
		return new JSONObject().put("id", element.getString("id")).put("recordCount", records.length()).put("elementInstances", records);
	}

	private JSONObject findElement(JSONObject parent, String id) {
		JSONArray children = parent.optJSONArray("elementInstances");
		for(int i = 0; children!=null && i < children.length(); i++) {
			JSONObject child = children.optJSONObject(i);
			if(child==null) continue;
			if(id.equals(child.optString("id"))) return child;
			JSONObject found = findElement(child, id);
			if(found!=null) return found;
		}
		return null;
	}

	/**
	 * Form action: checks the required fields of forms/NAME.json, stores the values, and answers
	 * with a prompt or, when the field named by "resultField" is posted, with the result page
	 */
	private Object submit(String name, Map<String, String> form) throws Exception {
		JSONObject definition = read("forms/" + name + ".json");
		JSONArray required = definition.optJSONArray("required");
		String prompt = null;
		for(int i = 0; required!=null && i < required.length() && prompt==null; i++) {
			String value = form.get(required.getString(i));
			prompt = value==null || value.isEmpty() ? "请填写" + required.getString(i) : null;
		}
		if(prompt==null) {
			submissions.put(name, form);
			String resultField = definition.optString("resultField", null);
			if(resultField!=null && "true".equals(form.get(resultField))) {
				JSONObject result = instance(definition.getString("resultPage"));
				result.getJSONArray("elementInstances").put(new JSONObject().put("id", definition.getString("resultText")).put("value", fill(definition.getString("resultValue"), form)));
				return result;
			}
			prompt = fill(definition.getString("prompt"), form);
		}
		JSONObject answer = new JSONObject().put("id", definition.getString("formId")).put("systemPrompt", prompt);
		return new JSONObject().put("elementInstances", new JSONArray().put(answer));
	}

	/**
	 * Replaces {name} with the posted value of name
	 */
	private String fill(String text, Map<String, String> form) {
		for(Map.Entry<String, String> entry : form.entrySet()) {
			text = text.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return text;
	}

	/**
	 * Adds mobile.modified (the file's time) to every link to a file of the site and to every page
	 * info ({"id", "path"}) of a page instance
	 */
	private Object stamp(Object json) throws Exception {
		if(json instanceof JSONObject) {
			JSONObject object = (JSONObject)json;
			if(object.has("path") && object.has("id") && !object.has("modified")) {
				File definition = new File(site, "pages/" + object.optString("path") + ".json");
				if(definition.isFile()) {
					object.put("modified", definition.lastModified());
				}
			}
			for(Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				object.put(key, stamp(object.get(key)));
			}
		}
		else if(json instanceof JSONArray) {
			JSONArray array = (JSONArray)json;
			for(int i = 0; i < array.length(); i++) {
				array.put(i, stamp(array.get(i)));
			}
		}
		else if(json instanceof String && ((String)json).startsWith(CONTEXT_PATH + "/files/") && ((String)json).indexOf("mobile.modified=")==-1) {
			String url = (String)json;
			File file = new File(site, url.substring(CONTEXT_PATH.length() + 1).replaceAll("\\?.*", ""));
			if(file.exists()) {
				return url + (url.indexOf('?')==-1 ? "?" : "&") + "mobile.modified=" + modified(file);
			}
		}
		return json;
	}

	private long modified(File file) {
		long modified = file.lastModified();
		File[] files = file.listFiles();
		for(int i = 0; files!=null && i < files.length; i++) {
			modified = Math.max(modified, modified(files[i]));
		}
		return modified;
	}

	private void sendFile(HttpExchange exchange, File file, String rate) throws IOException {
		if(!file.isFile()) {
			send(exchange, 404, "text/plain", new byte[0], null);
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
		long length = file.length();
		String range = exchange.getRequestHeaders().getFirst("Range");
		if(range==null && rate!=null) { //限速: 每100毫秒发送rate/10字节
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			int piece = Math.max(1, Integer.parseInt(rate) / 10);
			try {
				for(int i = 0; i < body.length; i += piece) {
					out.write(body, i, Math.min(piece, body.length - i));
					out.flush();
					Thread.sleep(100);
				}
				out.close();
			}
			catch(IOException | InterruptedException e) { //客户端取消下载
			}
			return;
		}
		if(range==null) {
			send(exchange, 200, type, Files.readAllBytes(file.toPath()), null);
			return;
		}
		String[] bounds = range.replace("bytes=", "").split("-", -1);
		long begin = Long.parseLong(bounds[0]);
		long end = bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
		byte[] part = new byte[(int)Math.max(0, end - begin + 1)];
		try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
			input.seek(begin);
			input.readFully(part);
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + begin + "-" + end + "/" + length);
		send(exchange, 206, type, part, null);
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body, String cookie) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if(cookie!=null) {
			exchange.getResponseHeaders().set("Set-Cookie", cookie);
		}
		exchange.sendResponseHeaders(status, body.length==0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject read(String path) throws Exception {
		File file = new File(site, path);
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String text) throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for(String pair : text==null || text.isEmpty() ? new String[0] : text.split("&")) {
			int index = pair.indexOf('=');
			//同名的值(如多选框)以逗号连接
			values.merge(URLDecoder.decode(index==-1 ? pair : pair.substring(0, index), "utf-8"), index==-1 ? "" : URLDecoder.decode(pair.substring(index + 1), "utf-8"), (a, b) -> a + "," + b);
		}
		return values;
	}

	private static void decrypt(Map<String, String> values, String key) throws Exception {
		for(Map.Entry<String, String> entry : values.entrySet()) {
			String[] parts = entry.getValue().split(",", -1); //密文是十六进制, 不含逗号
			for(int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].isEmpty() ? "" : DesUtils.desDecrypt(parts[i], key, "utf-8", "DES");
			}
			entry.setValue(String.join(",", parts));
		}
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		for(int len; (len = input.read(bytes))!=-1;) {
			buffer.write(bytes, 0, len);
		}
		return buffer.toByteArray();
	}

	/**
	 * Page N of every record list in element (itself or its descendants), added to lists
	 */
	private void pages(JSONObject element, int page, JSONArray lists) throws Exception {
		if(element.has("records")) {
			lists.put(page(element, page));
			return;
		}
		JSONArray children = element.optJSONArray("elementInstances");
		for(int i = 0; children!=null && i < children.length(); i++) {
			if(children.optJSONObject(i)!=null) pages(children.getJSONObject(i), page, lists);
		}
	}
}
