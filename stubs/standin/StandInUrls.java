// Stand-in for the host's network route to those web services: their URLs are sent to StandInServer on 127.0.0.1.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's network route to the web services the app calls (translation APIs, Google word
 * lookup and speech, Google Drive): http/https URLs for those hosts are answered by StandInServer on
 * 127.0.0.1, any other URL goes to the JDK's own handler. Installed JVM-wide by StandInServer.start().
 */
final class StandInUrls implements URLStreamHandlerFactory
{
	static final List<String> HOSTS = Arrays.asList("api.microsofttranslator.com", "translation.babylon-software.com",
			"fanyi.youdao.com", "fanyi-api.baidu.com", "translate.googleapis.com", "translate.google.com", "drive.google.com");

	// Made before the factory is set, so they carry the JDK's default handlers on to URLs built on them.
	private final Route http, https;

	StandInUrls() throws IOException
	{
		http = new Route(new URL("http://127.0.0.1/"), 80);
		https = new Route(new URL("https://127.0.0.1/"), 443);
	}

	@Override public URLStreamHandler createURLStreamHandler(String protocol)
	{
		return "http".equals(protocol) ? http : "https".equals(protocol) ? https : null;
	}

	private final class Route extends URLStreamHandler
	{
		private final URL base;
		private final int port;

		Route(URL base, int port) { this.base = base; this.port = port; }

		@Override protected int getDefaultPort() { return port; }

		@Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

		@Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException
		{
			URL target;
			if (HOSTS.contains(u.getHost()))
				target = new URL(http.base, "http://127.0.0.1:" + System.getProperty(StandInServer.PORT) + "/" + u.getHost() + u.getFile());
			else target = new URL(base, u.toExternalForm());
			return proxy == null ? target.openConnection() : target.openConnection(proxy);
		}
	}
}
