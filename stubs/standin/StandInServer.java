// Stand-in for the web services the app calls (translation APIs, Google word lookup and speech, Google Drive): one local web server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the web services the app calls, as one local web server on 127.0.0.1 (a free port):
 * Microsoft Translator V2 Ajax (a quoted text), Babylon (callback({"translatedText":…})), Youdao openapi
 * ({"errorCode":0,"translation":[…]}), Baidu translate ({"trans_result":[{"src","dst"}]}), Google translate
 * (translate_a/single: [[["dst","src"]]]), Google web speech (translate_tts: a WAV tone, 125 ms a letter, pitch
 * from each letter) and Google Drive downloads (uc?export=download&id=: files of stubs/standin/drive, made by
 * make_drive_files.py). Translations look the text up in the app's dictionary asset when it is there, else
 * answer "[from>to] text". start() brings it up once per JVM and routes those hosts to it (StandInUrls);
 * port and failing hosts live in System properties, so Robolectric's sandboxes share one server.
 */
public final class StandInServer
{
	static final String PORT = "standin.port", FAILING = "standin.failing";
	private static final Map<String, Map<String, String>> dicts = new HashMap<>();

	/** Starts the server and installs the URL routing, once per JVM; returns the port. */
	public static synchronized int start()
	{
		String port = System.getProperty(PORT);
		if (port != null) return Integer.parseInt(port);
		try
		{
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StandInServer::answer);
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-web"); t.setDaemon(true); return t; }));
			Thread starter = new Thread(server::start);	// its dispatcher thread inherits daemon
			starter.setDaemon(true);
			starter.start();
			starter.join();
			StandInUrls urls = new StandInUrls();
			System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
			URL.setURLStreamHandlerFactory(urls);
			return server.getAddress().getPort();
		}
		catch (IOException | InterruptedException e) { throw new IllegalStateException(e); }
	}

	/** Hosts named here answer with their service's error (an unauthorized key), as the real ones do to the app's placeholder keys. */
	public static void setFailing(String... hosts)
	{
		System.setProperty(FAILING, "," + String.join(",", hosts) + ",");
	}

	private static void answer(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String host = path.substring(1, path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1));
		Map<String, String> q = new HashMap<>();
		if (ex.getRequestURI().getRawQuery() != null)
			for (String kv : ex.getRequestURI().getRawQuery().split("&"))
				if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		String text = q.getOrDefault("q", q.getOrDefault("text", ""));
		String type = "application/json; charset=utf-8", body = null;
		byte[] data = null;
		if (System.getProperty(FAILING, "").contains("," + host + ","))
			host = "error." + host;
		switch (host)
		{
			case "error.api.microsofttranslator.com":
				body = "\"ArgumentException: Invalid appId\\r\\nParameter name: appId\"";
				break;
			case "error.fanyi-api.baidu.com":
				body = "{\"error_code\":\"52003\",\"error_msg\":\"UNAUTHORIZED USER\"}";
				break;
			case "error.fanyi.youdao.com":
				body = "{\"errorCode\":50}";
				break;
			case "api.microsofttranslator.com":
				body = "\"" + translate(q.get("from"), q.get("to"), text).replace("\"", "\\\"") + "\"";
				break;
			case "translation.babylon-software.com":
				String[] pair = q.getOrDefault("langpair", "12|0").split("\\|");
				body = q.get("callback") + "({\"translatedText\":" + json(translate(pair[0], pair[1], text), true) + "},200,null,null);";
				break;
			case "fanyi.youdao.com":
				boolean korean = text.matches(".*[\uAC00-\uD7A3].*");
				body = "{\"translation\":[" + json(translate(korean ? "ko" : "zh-CN", korean ? "zh-CN" : "ko", text), false)
						+ "],\"query\":" + json(text, false) + ",\"errorCode\":0}";
				break;
			case "fanyi-api.baidu.com":
				body = "{\"from\":" + json(q.get("from"), false) + ",\"to\":" + json(q.get("to"), false) + ",\"trans_result\":[{\"src\":"
						+ json(text, false) + ",\"dst\":" + json(translate(q.get("from"), q.get("to"), text), false) + "}]}";
				break;
			case "translate.googleapis.com":
				body = "[[[" + json(translate(q.get("sl"), q.get("tl"), text), false) + "," + json(text, false) + ",null,null,1]],null,"
						+ json(q.get("sl"), false) + "]";
				break;
			case "translate.google.com":
				if (path.endsWith("/translate_tts")) { data = tone(text); type = "audio/wav"; }
				break;
			case "drive.google.com":
				File[] files = new File("stubs/standin/drive").listFiles((d, n) -> n.startsWith(q.get("id") + "."));
				if (files != null && files.length == 1) { data = Files.readAllBytes(files[0].toPath()); type = "application/octet-stream"; }
				break;
		}
		if (body != null) data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
		if (data != null) try (OutputStream out = ex.getResponseBody()) { out.write(data); }
		ex.close();
	}

	/** The language codes of each service (Microsoft/Google, Baidu, Babylon numbers) as ko, en, ja, zh-CN, zh-TW. */
	private static String lang(String code)
	{
		switch (code == null ? "" : code)
		{
			case "ko": case "kor": case "12": return "ko";
			case "ja": case "jp": case "8": return "ja";
			case "zh-CN": case "zh": case "10": return "zh-CN";
			case "zh-TW": case "cht": case "9": return "zh-TW";
			default: return "en";
		}
	}

	private static String translate(String from, String to, String text)
	{
		from = lang(from);
		to = lang(to);
		String word = text.trim();
		if (from.equals("ko") && !to.equals("ko"))
		{
			String meaning = dict(to).get(word);
			if (meaning != null) return meaning;
		}
		else if (to.equals("ko") && !from.equals("ko"))
		{
			for (Map.Entry<String, String> e : dict(from).entrySet())
				for (String part : e.getValue().split("[,;/]"))
					if (part.trim().equalsIgnoreCase(word)) return e.getKey();
		}
		return "[" + from + ">" + to + "] " + text;
	}

	/** The app's dictionary asset for a language (gzip of Base64 lines "word=meaning"), empty when absent. */
	private static synchronized Map<String, String> dict(String lang)
	{
		String suffix = lang.equals("zh-CN") ? "cn" : lang.equals("zh-TW") ? "tw" : lang.equals("ja") ? "jp" : "en";
		return dicts.computeIfAbsent(suffix, s -> {
			Map<String, String> map = new LinkedHashMap<>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
					new FileInputStream("src/main/assets/en_korean_" + s + ".dz")), StandardCharsets.UTF_8)))
			{
				for (String line; (line = in.readLine()) != null; )
				{
					String entry = new String(Base64.getMimeDecoder().decode(line.trim()), StandardCharsets.UTF_8);
					int eq = entry.indexOf('=');
					if (eq > 0) map.putIfAbsent(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
				}
			}
			catch (Exception e) { }
			return map;
		});
	}

	private static String json(String s, boolean asciiOnly)
	{
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray())
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || (asciiOnly && c > 0x7e)) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		return b.append('"').toString();
	}

	/** 8 kHz 8-bit mono WAV: 125 ms of a sine tone per letter, its pitch from the letter. */
	private static byte[] tone(String text)
	{
		int rate = 8000, per = rate / 8, n = Math.max(1, text.length()) * per;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
		{
			int c = text.isEmpty() ? 'a' : text.charAt(i / per);
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * (200 + c % 600) * i / rate)));
		}
		return b.array();
	}
}
