// Stand-in for the apps' back end: an HTTP server on 127.0.0.1 serving stubs/data/ (stubdata/ on the test class path).
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

public class UStubServer extends ExternalResource
{
	/** Replaced by getBase() in served xml and html files. */
	public static final String s_szBASE_TOKEN = "##BASE##";

	private HttpServer m_server;
	private final List<String> m_arRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> m_mapFiles = new ConcurrentHashMap<String, String>();

	private String m_szApp = null;

	public static UStubServer start() throws IOException
	{
		UStubServer uServer = new UStubServer(null);
		uServer.open();
		return uServer;
	}

	private void open() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> handle(exchange));
		m_server.start();
	}

	/** As a test rule: a server started for each test, answering /app.xml with szApp (null: app.xml), typed into the connection settings. */
	public UStubServer(String szApp)
	{
		m_szApp = szApp;
	}

	@Override
	protected void before() throws IOException
	{
		open();
		if (m_szApp != null)
			serve("/app.xml", m_szApp);
		UHost.setConnection("127.0.0.1", "" + getPort());
	}

	@Override
	protected void after()
	{
		stop();
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public String getBase()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	/** From now on answers szPath (e.g. "/app.xml") with the data file szFile, as a back end set up for another app. */
	public void serve(String szPath, String szFile)
	{
		m_mapFiles.put(szPath, szFile);
	}

	/** Path and query of every request received, in order. */
	public List<String> getRequests()
	{
		return m_arRequests;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			URI uri = exchange.getRequestURI();
			String szPath = uri.getPath();
			String szQuery = uri.getRawQuery();
			m_arRequests.add(szQuery == null ? szPath : szPath + "?" + szQuery);

			// Per-path answers go here, ahead of the file fallback.
			switch (szPath)
			{
				case "/slow_list.xml":
					sendLate(exchange, "list.xml", 3000);
					break;
				case "/login":
					signIn(exchange);
					break;
				case "/logout":
					signOut(exchange);
					break;
				case "/lost_password":
					lostPassword(exchange);
					break;
				case "/slow_atlas.xml":
					sendLate(exchange, "atlas.xml", 3000);
					break;
				case "/tab.xml":
				case "/atlas.xml":
					sendChannel(exchange, m_mapFiles.getOrDefault(szPath, szPath.substring(1)), szQuery);
					break;
				case "/control":
					sendControl(exchange, szQuery);
					break;
				default:
					sendFile(exchange, m_mapFiles.getOrDefault(szPath, szPath.substring(1)));
					break;
			}
		}
		finally
		{
			exchange.close();
		}
	}

	/** Sends stubdata/szName, with ##BASE## replaced in xml and html; 404 when there is no such file. */
	protected void sendFile(HttpExchange exchange, String szName) throws IOException
	{
		byte[] data = (szName.isEmpty() || szName.contains("..")) ? null : load(szName);
		if (data == null)
		{
			send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String szType = "application/octet-stream";
		if (szName.endsWith(".xml"))
			szType = "text/xml; charset=utf-8";
		else if (szName.endsWith(".html"))
			szType = "text/html; charset=utf-8";
		else if (szName.endsWith(".png"))
			szType = "image/png";

		if (szType.startsWith("text/"))
			data = new String(data, StandardCharsets.UTF_8).replace(s_szBASE_TOKEN, getBase()).getBytes(StandardCharsets.UTF_8);

		send(exchange, 200, szType, data);
	}

	protected void send(HttpExchange exchange, int nCode, String szType, byte[] data) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", szType);
		exchange.sendResponseHeaders(nCode, data.length == 0 ? -1 : data.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(data);
		}
	}

	private byte[] load(String szName) throws IOException
	{
		try (InputStream is = getClass().getResourceAsStream("/stubdata/" + szName))
		{
			if (is == null) return null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;)
				baos.write(buffer, 0, n);
			return baos.toByteArray();
		}
	}

	/** Sends stubdata/szName after nMillis, as a slow back end does (the channel of a load the user stops). */
	private void sendLate(HttpExchange exchange, String szName, long nMillis) throws IOException
	{
		try
		{
			Thread.sleep(nMillis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		sendFile(exchange, szName);
	}

	/** The accounts of the back end: login, password, salt, mail. */
	private static final String[][] s_aszUSERS = {
		{ "ada", "lovelace", "", "ada@example.org" },
		{ "alan", "turing", "bombe", "alan@example.org" } };
	private static final String s_szSESSION_COOKIE = "SESSION";
	private final Set<String> m_setSessions = ConcurrentHashMap.newKeySet();
	private final List<String> m_arResetMails = Collections.synchronizedList(new ArrayList<String>());

	/** Sessions opened by a sign-in and not yet closed by a sign-out. */
	public Set<String> getSessions()
	{
		return m_setSessions;
	}

	/** Mail addresses a password reset was sent to, in order. */
	public List<String> getResetMails()
	{
		return m_arResetMails;
	}

	/**
	 * Sign-in: the form (login, mdp, mobile=1, system=android) against the accounts; mdp is the
	 * password + salt, plain, MD5 or SHA1 as the served app definition's authenticate_encrypt says.
	 * "1" with a new session cookie, else "0".
	 */
	private void signIn(HttpExchange exchange) throws IOException
	{
		Map<String, String> mapForm = readForm(exchange);
		String[] aszUser = findUser(mapForm.get("login"));
		String szMdp = mapForm.get("mdp");
		boolean bOK = aszUser != null && szMdp != null && "1".equals(mapForm.get("mobile"))
			&& "android".equals(mapForm.get("system"));
		if (bOK)
		{
			String szPass = aszUser[1] + aszUser[2];
			String szMode = getEncryption();
			if (szMode.equalsIgnoreCase("MD5"))
				bOK = szMdp.equalsIgnoreCase(hash("MD5", szPass));
			else if (szMode.equalsIgnoreCase("SHA1"))
				bOK = szMdp.equalsIgnoreCase(hash("SHA-1", szPass));
			else
				bOK = szMdp.equals(szPass);
		}
		if (bOK)
		{
			String szSession = UUID.randomUUID().toString();
			m_setSessions.add(szSession);
			exchange.getResponseHeaders().add("Set-Cookie", s_szSESSION_COOKIE + "=" + szSession + "; Path=/");
		}
		send(exchange, 200, "text/plain; charset=utf-8", (bOK ? "1" : "0").getBytes(StandardCharsets.UTF_8));
	}

	/** Sign-out: "1" and the session closed when the request's cookie names an open session, else "0". */
	private void signOut(HttpExchange exchange) throws IOException
	{
		boolean bOK = false;
		for (String szCookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for (String szCookie : szCookies.split(";"))
			{
				String[] asz = szCookie.trim().split("=", 2);
				if (asz.length == 2 && asz[0].equals(s_szSESSION_COOKIE) && m_setSessions.remove(asz[1]))
					bOK = true;
			}
		send(exchange, 200, "text/plain; charset=utf-8", (bOK ? "1" : "0").getBytes(StandardCharsets.UTF_8));
	}

	/** Forgotten password: "1" and a reset sent when login and mail name the same account, else "0". */
	private void lostPassword(HttpExchange exchange) throws IOException
	{
		Map<String, String> mapForm = readForm(exchange);
		String[] aszUser = findUser(mapForm.get("login"));
		boolean bOK = aszUser != null && aszUser[3].equalsIgnoreCase(mapForm.get("mail"));
		if (bOK)
			m_arResetMails.add(aszUser[3]);
		send(exchange, 200, "text/plain; charset=utf-8", (bOK ? "1" : "0").getBytes(StandardCharsets.UTF_8));
	}

	private static String[] findUser(String szLogin)
	{
		for (String[] aszUser : s_aszUSERS)
			if (aszUser[0].equals(szLogin))
				return aszUser;
		return null;
	}

	/** The authenticate_encrypt of the app definition served at /app.xml, "" when it has none. */
	private String getEncryption() throws IOException
	{
		byte[] data = load(m_mapFiles.getOrDefault("/app.xml", "app.xml"));
		if (data == null)
			return "";
		Matcher matcher = Pattern.compile("authenticate_encrypt\\s*=\\s*\"([^\"]*)\"").matcher(new String(data, StandardCharsets.UTF_8));
		return matcher.find() ? matcher.group(1) : "";
	}

	private static String hash(String szAlgorithm, String szText)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(szAlgorithm).digest(szText.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The fields of the query and of a form-encoded body. */
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream is = exchange.getRequestBody())
		{
			is.transferTo(baos);
		}
		String szQuery = exchange.getRequestURI().getRawQuery();
		return parseQuery((szQuery == null ? "" : szQuery + "&") + baos.toString(StandardCharsets.UTF_8));
	}
	/** Rows a page of a channel with pagination="1". */
	private static final int s_nPAGE_SIZE = 10;
	/** State of each control the device has (device.properties), changed by control requests. */
	private Map<String, String> m_mapStates = null;

	/**
	 * Serves a channel as its back end would: rows (items with a listTitle) whose title lacks the
	 * word_filter word are left out; a channel with pagination="1" gives the rows of page=N only
	 * (0 when absent, an empty channel past the end); each control of the device shows its state.
	 */
	private void sendChannel(HttpExchange exchange, String szName, String szQuery) throws IOException
	{
		byte[] data = load(szName);
		if (data == null)
		{
			sendFile(exchange, szName); // its 404
			return;
		}
		Map<String, String> mapQuery = parseQuery(szQuery);
		String szText = new String(data, StandardCharsets.UTF_8).replace(s_szBASE_TOKEN, getBase());
		String szWord = mapQuery.getOrDefault("word_filter", "").toLowerCase();
		boolean bPaged = szText.contains("pagination=\"1\"");
		int nPage = Integer.parseInt(mapQuery.getOrDefault("page", "0"));
		int nRow = 0;

		StringBuffer sb = new StringBuffer();
		Matcher item = Pattern.compile("(?s)<item>.*?</item>").matcher(szText);
		while (item.find())
		{
			Matcher title = Pattern.compile("<listTitle>(.*?)</listTitle>").matcher(item.group());
			boolean bRow = title.find();
			boolean bKeep = !bRow || title.group(1).toLowerCase().contains(szWord);
			if (bRow && bKeep && bPaged)
				bKeep = (nRow++ / s_nPAGE_SIZE == nPage);
			item.appendReplacement(sb, Matcher.quoteReplacement(bKeep ? item.group() : ""));
		}
		item.appendTail(sb);

		Map<String, String> mapStates = getStates();
		Matcher control = Pattern.compile("(<control name=\"(\\w+)\"[^>]*? value=\")([^\"]*)\"").matcher(sb.toString());
		StringBuffer sbOut = new StringBuffer();
		while (control.find())
		{
			String szValue = mapStates.getOrDefault(control.group(2), control.group(3));
			control.appendReplacement(sbOut, Matcher.quoteReplacement(control.group(1) + szValue + "\""));
		}
		control.appendTail(sbOut);
		send(exchange, 200, "text/xml; charset=utf-8", sbOut.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A control request ?name=state: a control of the device takes the state ({"result":"1"}), any other name is refused ({"result":"0"}). */
	private void sendControl(HttpExchange exchange, String szQuery) throws IOException
	{
		String szResult = "0";
		Map<String, String> mapStates = getStates();
		for (Map.Entry<String, String> entry : parseQuery(szQuery).entrySet())
		{
			if (mapStates.containsKey(entry.getKey()))
			{
				mapStates.put(entry.getKey(), entry.getValue());
				szResult = "1";
			}
		}
		send(exchange, 200, "application/json", ("{\"result\":\"" + szResult + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private synchronized Map<String, String> getStates() throws IOException
	{
		if (m_mapStates == null)
		{
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(load("device.properties")));
			m_mapStates = new ConcurrentHashMap<String, String>();
			for (String szKey : properties.stringPropertyNames())
				m_mapStates.put(szKey, properties.getProperty(szKey));
		}
		return m_mapStates;
	}

	private static Map<String, String> parseQuery(String szQuery)
	{
		Map<String, String> mapQuery = new HashMap<String, String>();
		if (szQuery != null)
		{
			for (String szPair : szQuery.split("&"))
			{
				int nEqual = szPair.indexOf('=');
				if (nEqual > 0)
					mapQuery.put(URLDecoder.decode(szPair.substring(0, nEqual), StandardCharsets.UTF_8), URLDecoder.decode(szPair.substring(nEqual + 1), StandardCharsets.UTF_8));
			}
		}
		return mapQuery;
	}
}
