/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and keeps the cookies, the last Referer,
 * the response headers, the status and the body as instance state between calls. Each public get
 * and post variant unpacks its variadic arguments and calls sendRequest. sendRequest builds the
 * Cookie header with makeCookie and writes the body as UTF-8 text, hex-decoded bytes or deflated
 * bytes. It then reads the response, gunzips it when needed, and calls saveCookie to record the
 * headers and Set-Cookie values. Redirects and SSL retries are handled by sendRequest calling
 * itself, and setDisconnected can abort the current connection from another thread.
 */
package kr.co.solledor.sasapi.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.cert.SASASN1SP;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Convertor;
import kr.co.solledor.sasapi.util.GZip;
import kr.co.solledor.sasapi.util.StringUtil;
import kr.co.solledor.sasapi.util.byteCompress;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpManager {
	/**
	 * Trimmed text of the last response body, decoded with the response charset; "" when neither
	 * the input stream nor the error stream was available.
	 */
	public String result;
	
	/**
	 * Read timeout in milliseconds, applied to every new connection; the connect timeout is fixed
	 * at 30 seconds separately in sendRequest.
	 */
	private int readTimeout = 30*1000;
	/**
	 * Milliseconds summed over every sendRequest frame, including recursive retries and redirects;
	 * used only for logging.
	 */
	private long totalElapsedTime = 0;
	/**
	 * Consecutive SSLException retries for one logical request. In mode 1, values below 2 select
	 * the custom CA trust store and higher values select the platform default trust managers. It
	 * is reset on success, on redirect and when retrying stops.
	 */
	private int sslRetryCount = 0;
	/**
	 * Incremented before each recursive redirect call, so along a chain it reaches 21 on the 21st
	 * redirect; the finally block of each frame resets it as the frames unwind.
	 */
	private int redirectCount = 0;
	/**
	 * Body bytes after gunzip, kept so getB64Result and GetResult(charset) can re-encode or
	 * re-decode them.
	 */
	private byte[] resultBytes = null; 
	/**
	 * JSON object text of the last response's headers; prevResponseHeaders receives the old value
	 * only when the new header map is non-empty.
	 */
	private String responseHeaders = "";
	private String prevResponseHeaders = "";
	/**
	 * HTTP status of the last response, 0 until a request gets far enough to read one.
	 */
	private int statusCode = 0;
	/**
	 * The previous request URL without its query string, sent as the Referer header on the next
	 * request.
	 */
	private String referer;
	/**
	 * Host of the last response URL; getCookie looks up cookies for this host.
	 */
	private String cookieHost;

	/*
	 * Cookie 자동관리해준다.
	 */
	private CookieManager cookieManager = null;

	/*
	 * true이면 새 요청을 보내지 않고 현재 연결을 끊는다.
	 */
	private volatile boolean disconnected = false;
	/**
	 * Volatile so that setDisconnected on another thread sees the connection most recently opened
	 * by sendRequest.
	 */
	private volatile HttpURLConnection currentConnection = null;

	public HttpManager() {						
		// Uses the default in-memory cookie store; saveCookie adds to the store directly, so the
		// policy only affects cookies passed through CookieManager.put.
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}	
	
	public String getB64Result() {
		if (resultBytes == null)
			return "";

		// Base64 of the raw body bytes; "" before any body has been read.
		return new String(Base64.encode(resultBytes));
	}

	public String getResult() {
		return result;
	}

	public String GetResult(String charset) {
		// Re-decodes the raw bytes with the caller's charset, e.g. a body read as UTF-8 can be
		// re-read as EUC-KR; an unknown charset or no bytes falls back to result.
		if (resultBytes != null && !StringUtil.isNull(charset)) {
			try {
				return new String(resultBytes, charset).trim();
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return result;
	}

	public String getStatusCode() {
		// Returned as text, so "0" before any response.
		return String.valueOf(statusCode);
	}

	public String getResponseHeaders() {
		return responseHeaders;
	}

	public String getPrevResponseHeaders() {
		return prevResponseHeaders;
	}

	/**
	 * Cookie 생성한다.
	 * 
	 * @return
	 */
	private String makeCookie(String address, String path) {
		String cookie = "";
		String host = "";
		
		Logger.log("makeCookie host : (" + address + ")");
		
		host = getHost(address);
		
		if (cookieManager != null)
		{
			try {
				List<URI> uriList; 
			
				if ((uriList = cookieManager.getCookieStore().getURIs()) != null && uriList.size() > 0) {
					String storeUri = "";
					
					for (URI uri : uriList) {
						storeUri = uri.toString();
						
						// Stored URIs are bare domains added by saveCookie, so their toString is
						// just the domain name.
						if (host.equals(storeUri) || host.endsWith("." + storeUri)) {
							List<HttpCookie> cookies = cookieManager.getCookieStore().get(new URI(storeUri));

							if (cookies != null && cookies.size() > 0)
							{
								for (HttpCookie httpCookie : cookies) 
								{
									// A cookie is skipped only when both it and the request have a
									// path and the request path does not contain the cookie path.
									if (StringUtil.isNull(httpCookie.getPath()) == false && StringUtil.isNull(path) == false)
									{
										if (path.contains(httpCookie.getPath()) == false)
											continue;
									}
									
									// HttpCookie.toString gives "name=value" for version 0 and a
									// quoted form with $Path and $Domain attributes for version 1.
									cookie += (httpCookie + "; ");
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.log("HttpCookieManager makeCookie - Exception : " + e.getMessage());
			}
			
			// Drops the trailing "; " left by the join, e.g. "a=1; b=2; " becomes "a=1; b=2".
			if (cookie.length() > 1)
				cookie = cookie.substring(0, cookie.length() - 2);
		}
		
		Logger.log("makeCookie cookie : (" + cookie + ")");
		
		return cookie;
	}

	/**
	 * Cookie 저장한다.
	 * 
	 * @param connection
	 */
	private void saveCookie(HttpURLConnection connection) throws URISyntaxException {
		// Walks every response header into responseHeaders as JSON and re-parses each Set-Cookie
		// value into the store. Each cookie is rebuilt with only its name, value, version, domain,
		// path and max-age, so no other attribute is carried over.
		String key = "";
		String value = "";
		String host = "";
		
		if (connection == null)
			return;
		
		String fullUrl = connection.getURL().toString();
		
		host = getHost(fullUrl);
		
		Map<Integer, Boolean> quotelessVersion1 = new HashMap<Integer, Boolean>();
		
		// Set on every response, even one without cookies, so getCookie follows the last host
		// contacted.
		cookieHost = host;
		
		List<String> versionUpdatedURI = new ArrayList<String>();
		
		/*
		 * 헤더 정보를 저장한다.
		 */
		int idx = 0;
		List<String> cookies = new ArrayList<String>();
		JSONObject responseHeaderJS = new JSONObject();		
		
		while(true) {
			// HttpURLConnection reports the status line at index 0 with a null key, so it is
			// stored under a null key; the loop ends when both key and value are null.
			key = connection.getHeaderFieldKey(idx);
			value = connection.getHeaderField(idx);
						
			if (key == null && value == null)
				break;

			Logger.log(" Key : " + key + " ,Value : " + value);
			responseHeaderJS.put(key, value);
			
			if (StringUtil.isNull(key) == false)
			{				
				// A substring test on the upper-cased key, so Set-Cookie2 headers are collected
				// too.
				if (key.toUpperCase().indexOf("SET-COOKIE") >= 0)
				{
					Boolean quoteless = false;
					
					// A Version=1 cookie written without any double quotes is flagged so that it
					// is later treated as version 0.
					if (value.indexOf("Version=1;") >= 0)
						if (value.indexOf("\"") == -1)
							quoteless = true;

					cookies.add(value);
					// The flag is keyed by the 1-based position of the cookie in the list, which
					// is the same numbering cookieIndex uses below.
					quotelessVersion1.put(cookies.size(), quoteless);
				}
			}
			
			idx++;
		}
		
		if (!responseHeaderJS.isEmpty()) {
			prevResponseHeaders = responseHeaders; 
			responseHeaders = responseHeaderJS.toJSONString();
		}
		else
			responseHeaders = ""; 
		
		/*
		 * 쿠키 정보를 따로 저장한다.
		 */
		if (cookies.size() > 0)
		{
			int cookieIndex = 1;

			for (String sCookie : cookies)
			{
				try
				{
					List<HttpCookie> httpCookieList = HttpCookie.parse(sCookie);

					if (httpCookieList != null && httpCookieList.size() > 0)
					{
						// Only the first cookie that HttpCookie.parse returns for a header is
						// kept.
						HttpCookie httpCookie = httpCookieList.get(0);

						if (quotelessVersion1.get(cookieIndex) == true)
							httpCookie.setVersion(0);

						if (httpCookie != null)
						{
							int version = 0;
							String domain = "";
							
							try
							{
								version = httpCookie.getVersion();
							}
							catch (Exception e)
							{
								
							}
							
							domain = httpCookie.getDomain();
							
							HttpCookie tcookie = new HttpCookie(httpCookie.getName(), httpCookie.getValue());
							
							tcookie.setVersion(version);
							tcookie.setDomain(domain);
							tcookie.setPath(httpCookie.getPath());
							tcookie.setMaxAge(httpCookie.getMaxAge());
							
							// A missing domain or one without a dot (e.g. "localhost") falls back
							// to the response host.
							if (domain == null || "".equals(domain) || domain.indexOf(".") == -1)
							{
								domain = host;
							}
							
							// A leading dot is stripped, so ".example.com" is stored as
							// "example.com", which is the form that makeCookie's suffix test
							// expects.
							if (domain.startsWith("."))
							{
								domain = domain.substring(1, domain.length());
							}
							
							// A value of exactly "" in quotes, or any value containing "delete"
							// (e.g. "deleted"), removes the matching name, domain and path from
							// the store instead of adding it.
							if (tcookie.getValue().equals("\"\"") || tcookie.getValue().contains("delete"))
							{
								cookieManager.getCookieStore().remove(new URI(domain), tcookie);
							}
							else
							{
								cookieManager.getCookieStore().add(new URI(domain), tcookie);
								// Domains are collected only for the store dump logged below.
								versionUpdatedURI.add(domain);
							}
						}
					}
				}
				catch (NullPointerException e) 
				{
					e.printStackTrace();

					Logger.log("HttpCookieManager saveCookie - NullPointerException : " + e.getMessage());
				}
				catch (Exception e) 
				{
					e.printStackTrace();

					Logger.log("HttpCookieManager saveCookie - Exception : " + e.getMessage());
				}
				
				cookieIndex++;
			}
			
			if (versionUpdatedURI.size() > 0)
			{
				// Duplicates are removed so that each domain's stored cookies are logged once.
				Set<String> noDuplicatedList = new HashSet<String>(versionUpdatedURI);
				
				List<String> finalList = new ArrayList<String>(noDuplicatedList);
				
				for (int i = 0; i < finalList.size(); i++) 
				{			
					Logger.log("cookieManager saveCookie - getCookieStore() URI : " + finalList.get(i) + ", COOKIE : " + cookieManager.getCookieStore().get(new URI(finalList.get(i))));
				}
			}
		}
	}

	/**
	 * Cookie 가져온다.
	 * 
	 * @return
	 */
	public String getCookie() {
		String cookie = "";
		
		if (cookieManager != null)
			cookie = makeCookie(cookieHost, null);
		
		return cookie;
	}

	/**
	 * Cookie 삭제한다.
	 * 
	 * @param host
	 */
	public void clearCookie(String host) {
		if (cookieManager != null)
			cookieManager.getCookieStore().removeAll();
	}

	/**
	 * 결과를 지운다.
	 */
	public void clearResult() {
		if (result != null && result.length() > 0)
			StringUtil.clearString(result);
	}
	
	/**
	 * 읽기 타임아웃 세팅
	 * 
	 * @param value
	 */
	public void setReadTimeout(int value)
	{
		// Takes effect from the next connection that sendRequest opens.
		readTimeout = value;
	}

	/**
	 * 연결 중단 세팅
	 * 
	 * @param value
	 */
	public void setDisconnected(boolean value)
	{
		// While true, sendRequest returns false at once, and exceptions from an aborted request
		// are not printed; it stays set until false is passed.
		disconnected = value;

		if (currentConnection != null && disconnected)
		{
			currentConnection.disconnect();
		}
	}

	/**
	 * URLEncode 수행
	 * 
	 * @param params(0:데이터 1:Encoding)
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String URLEncode(Object... params) throws UnsupportedEncodingException {
		// params[0] is the text and the optional params[1] is the charset. "=" is left unescaped,
		// so "a=b c" becomes "a=b+c".
		List<String> objValue = StringUtil.objectParamCast(params);

		return encodeUrl(objValue.toArray(new String[objValue.size()]), false);
	}

	/**
	 * All URLEncode 수행
	 * 
	 * @param params(0:데이터 1:Encoding)
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String URLEncodeAll(Object... params) throws UnsupportedEncodingException {
		List<String> objValue = StringUtil.objectParamCast(params);

		// Escapes "=" too, so "a=b c" becomes "a%3Db+c".
		return encodeUrl(objValue.toArray(new String[objValue.size()]), true);
	}

	/**
	 * URLDecode 수행
	 * 
	 * @param params(0:데이터 1:Encoding)
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String URLDecode(Object... params) throws UnsupportedEncodingException {
		List<String> objValue = StringUtil.objectParamCast(params);

		return decodeUrl(objValue.toArray(new String[objValue.size()]));
	}

	/**
	 * 가져오는 요청을 수행한다.
	 * 
	 * @param url
	 * @return
	 */
	public boolean get(String url) {
		// Empty data makes sendRequest issue a GET; mode -1 leaves the socket factory alone and
		// data type 0 means text.
		return sendRequest(null, url, "", -1, 0);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:URL, 1:Data)
	 * @return
	 */
	public boolean post(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		// Non-empty data is written as the body, which makes HttpURLConnection send a POST; empty
		// data sends a GET.
		return sendRequest(null, objValue.get(0), objValue.get(1), -1, 0);
	}

	/**
	 * 가져오는 요청을 수행한다.
	 * 
	 * @param params(0:USERAGENT, 1:URL)
	 * @return
	 */
	public boolean getWithUserAgent(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		// The first argument may be plain User-Agent text or a JSON object of request headers; see
		// sendRequest.
		return sendRequest(objValue.get(0), objValue.get(1), "", -1, 0);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:USERAGENT, 1:URL, 2:Data)
	 * @return
	 */
	public boolean postWithUserAgent(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		return sendRequest(objValue.get(0), objValue.get(1), objValue.get(2), -1, 0);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:USERAGENT, 1:URL, 2:Data)
	 * @return
	 */
	public boolean postHex(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		// Data type 1 sends the hex string decoded to raw bytes via Convertor.hexToByteArray.
		return sendRequest(objValue.get(0), objValue.get(1), objValue.get(2), -1, 1);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:USERAGENT, 1:URL, 2:Data)
	 * @return
	 */
	public boolean postHexWithUserAgent(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		return sendRequest(objValue.get(0), objValue.get(1), objValue.get(2), -1, 1);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:URL, 1:Data)
	 * @return
	 */
	public boolean postX(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		// Data type 2 sends the bytes from byteCompress.xPlatformDeFlate instead of the text.
		return sendRequest(null, objValue.get(0), objValue.get(1), -1, 2);
	}

	/**
	 * 보내는 요청을 수행한다.
	 * 
	 * @param params(0:USERAGENT, 1:URL, 2:Data)
	 * @return
	 */
	public boolean postXWithUserAgent(Object... params) {
		List<String> objValue = StringUtil.objectParamCast(params);

		return sendRequest(objValue.get(0), objValue.get(1), objValue.get(2), -1, 2);
	}

	/**
	 * 주어진 정보에 의해 요청을 수행한다.
	 * 
	 * @param userAgent
	 * @param url
	 * @param data
	 * @param nSSLMode
	 * @param nDataType
	 * @return
	 */
	private boolean sendRequest(String userAgent, String url, String data, int nSSLMode, int nDataType) {
		// Returns false without opening a connection once setDisconnected(true) has been called.
		if (disconnected)
			return false;
		
		long startTime = System.currentTimeMillis();

		InputStream is = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection connection = null;
		// The process-wide CookieHandler is cleared so the connection neither adds nor stores
		// cookies by itself, leaving that to makeCookie and saveCookie. It is restored in finally,
		// and other threads see null while a request runs.
		CookieHandler originCookieHandler = CookieHandler.getDefault();

		try {
			CookieHandler.setDefault(null);

			if (userAgent == null)
				Logger.log("post(" + url + ") + data(" + data + ")");
			else
				Logger.log("postWithUserAgent(" + url + ") + data(" + data + ")");

			String host = "";
			String path = "";

			if (url.startsWith("http://"))
				host = url.substring(7);
			else if (url.startsWith("https://"))
				host = url.substring(8);

			if (host.indexOf("/") > 0) {
				path = host.substring(host.indexOf("/"));
				host = host.substring(0, host.indexOf("/"));
			}
			
			URL conUrl = new URL(url);

			/*
			 * 프록시를 체크하고 있으면 사용한다.
			 */
			Proxy proxy = SASManager.getProxy();
			
			if (proxy != null)
				connection = (HttpURLConnection) conUrl.openConnection(proxy);
			else
				connection = (HttpURLConnection) conUrl.openConnection();

			currentConnection = connection;

			// Mode 0 replaces the process-wide default HTTPS socket factory with a
			// TLSOnlySocketFactory around the current default, so each mode-0 retry wraps the
			// previous wrapper again.
			if (nSSLMode == 0)
			{
				/*
				 * 기본 SSL 소켓 팩토리를 TLS 전용 팩토리로 감싼다.
				 */
				HttpsURLConnection.setDefaultSSLSocketFactory(new TLSOnlySocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
			}
			
			// Mode 1 trusts only the CAs from SASManager while sslRetryCount is 0 or 1 and the
			// platform default trust store after that. The cast requires an https URL; an http URL
			// fails with a ClassCastException and the call returns false.
			if (nSSLMode == 1)
			{
				if (sslRetryCount < 2)
				{
					SSLContext sc = SSLContext.getInstance("TLS");
					TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
					tmf.init(SASManager.getTrustedCertificateAuthority());
					TrustManager[] trustManagers = tmf.getTrustManagers();
					sc.init(null, trustManagers, null);
					((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
				}
				else
				{
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);
					TrustManager[] trustManagers = tmf.getTrustManagers();

					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, trustManagers, new SecureRandom());

					((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
				}
			}

			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(readTimeout);
			// Redirects are followed by hand below so that every hop's Set-Cookie headers are
			// saved and the Referer is updated.
			connection.setInstanceFollowRedirects(false);

			String cookieString = makeCookie(host, path);

			if (!StringUtil.isNull(cookieString))
			{
				connection.setRequestProperty("Cookie", cookieString);
			}

			if (referer != null && referer.length() > 0)
				connection.setRequestProperty("Referer", referer);

			JSONParser parser = new JSONParser();

			if (userAgent != null && !userAgent.equals("undefined")) {
				/*
				* useragnet value parsing
				* useragnet 값에 json 형태로 리퀘스트 헤더값을 설정받기위해 방어코드를 생성
				* useragnet 값이 json형태가 아니라 단순 스트링 값일때 적용
				*/
				try {
					JSONObject headers = (JSONObject) parser.parse(userAgent);

					for (Object key : headers.keySet())
					{
						connection.setRequestProperty((String) key, (String) headers.get(key));
					}
				} catch (Exception e) {
					connection.setRequestProperty("User-Agent", userAgent);
				}

			}

			// A null data value throws here and ends in the generic catch, so the call returns
			// false.
			if (data.equals("")) {
				connection.setRequestMethod("GET");
			} else {
				connection.setDoInput(true);
				connection.setDoOutput(true);

				OutputStream os = null;
				BufferedOutputStream bos = null;
				BufferedWriter bw = null;

				try {
					os = connection.getOutputStream();

					// Type 0 writes UTF-8 text; types 1 and 2 write raw bytes.
					if (nDataType == 0) {
						bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						bw.write(data);
						bw.flush();
					} else {
						byte[] byDataArray = null;

						if (nDataType == 1) {
							byDataArray = Convertor.hexToByteArray(data);
						} else if (nDataType == 2) {
							byDataArray = byteCompress.xPlatformDeFlate(data);
						}

						bos = new BufferedOutputStream(connection.getOutputStream());
						bos.write(byDataArray, 0, byDataArray.length);
						bos.flush();
					}
				} catch (IOException e) {
					throw e;
				} finally {
					SASASN1SP.streamClose(bos);
					SASASN1SP.streamClose(bw);
					SASASN1SP.streamClose(os);
				}
			}

			// Reading a header sends the request and receives the response headers. For example
			// "text/html; charset=EUC-KR; x=y" loses its spaces, and the text between "charset="
			// and the next ";" gives "EUC-KR".
			String contentType = connection.getHeaderField("content-type");
			String api_encoding = "";

			if (contentType != null && contentType.indexOf("charset=") > 0) {
				String separator = "charset=";
				contentType = contentType.replace(" ", "");

				if (contentType.indexOf(";", contentType.indexOf(separator) + separator.length()) > 0)
					api_encoding = contentType.substring(contentType.indexOf(separator) + separator.length(), contentType.indexOf(";", contentType.indexOf(separator) + separator.length()));
				else
					api_encoding = contentType.substring(contentType.indexOf(separator) + separator.length());
			}

			if (api_encoding.length() == 0)
				api_encoding = "UTF-8";

			boolean gzip = false;
			// Any Content-Encoding that contains "gzip" causes the body to be gunzipped.
			String headercontentEncoding = connection.getHeaderField("Content-Encoding");

			if (headercontentEncoding != null) {
				headercontentEncoding.replace(" ", "");

				if (headercontentEncoding.contains("gzip"))
					gzip = true;
			}

			// getInputStream throws for error statuses. Those non-SSL exceptions are only logged
			// so that the error stream is read instead, while an SSLException goes up to the retry
			// handler.
			try {
				is = connection.getInputStream();
			} catch (SSLException e) {
				Logger.log("SSLException : " + e.getMessage());

				throw e;
			} catch (Exception e) {
				Logger.log("getInputStream Exception : " + e.getMessage());
			}

			if (is == null) {
				try {
					is = connection.getErrorStream();
				} catch (Exception e) {
					throw e;
				}
			}

			if (is != null) {
				out = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				int nLen;

				// The whole body is buffered in memory 1 KB at a time before it is decoded.
				while ((nLen = is.read(buf)) >= 0) {
					out.write(buf, 0, nLen);
				}

				out.flush();

				byte[] resultBytes;

				if (gzip) {
					resultBytes = GZip.unzip(out.toByteArray());
				} else {
					resultBytes = out.toByteArray();
				}

				this.resultBytes = resultBytes;

				try {
					result = new String(resultBytes, api_encoding).trim();
				} catch (Exception e) {
					e.printStackTrace();
					result = new String(resultBytes, "UTF-8").trim();
				}
			} else {
				result = "";
			}

			if (!url.contains("provider.example"))
			{
				if (url.indexOf("?") > 0) {
					referer = url.substring(0, url.indexOf("?"));
				} else {
					referer = url;
				}
			}
			saveCookie(connection);

			Logger.log("_responseHeaders : " + responseHeaders);

			statusCode = connection.getResponseCode();

			Logger.log("connection.getResponseCode() : " + statusCode);
			Logger.log("connection.getHeaderField(Location) : " + connection.getHeaderField("Location"));

			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM
					|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
				URL refererUrl = connection.getURL();
				String location = connection.getHeaderField("Location");

				if (location != null && location.length() > 0) {
					URL newUrl = new URL(refererUrl, location);

					sslRetryCount = 0;
					// 리다이렉트가 20번을 넘으면(순환) 실패로 끝낸다.
					if (++redirectCount > 20)
						return false;
					// The redirect is re-sent as a GET with empty data, mode -1, the same user
					// agent and the same data type.
					return sendRequest(userAgent, newUrl.toString(), "", -1, nDataType);
				}
			}

			sslRetryCount = 0;

			return true;
		} catch (SSLException e) {
			// Retries depend on the upper-cased message. "CERTIFICATION PATH" retries in mode 1 up
			// to three times: the first retry uses the custom CA and the later two use the default
			// trust store. Handshake, peer-closed and protocol-version errors retry in mode 0 up
			// to twice.
			sslRetryCount++;
			String message = e.getMessage().toUpperCase();

			if (message.contains("CERTIFICATION PATH") && sslRetryCount <= 3)
				return sendRequest(userAgent, url, data, 1, nDataType);
			
			if ((message.contains("HANDSHAKE") || message.contains("CONNECTION CLOSED BY PEER")) && sslRetryCount <= 2)
				return sendRequest(userAgent, url, data, 0, nDataType);
			
			if (message.contains("PROTOCOL_VERSION") && sslRetryCount <= 2)
			{
				// Sets a JVM-wide system property that also applies to HTTPS connections opened
				// later in the process.
				System.setProperty("https.protocols","TLSv1.1,TLSv1.2");
				return sendRequest(userAgent, url, data, 0, nDataType);
			}
			
			e.printStackTrace();
			sslRetryCount = 0;
		} catch (Exception e) {
			if (disconnected == false)
				e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Runs for every frame, including recursive ones, restoring the saved CookieHandler
			// and clearing the redirect count.
			CookieHandler.setDefault(originCookieHandler);
			redirectCount = 0;

			long endTime = System.currentTimeMillis();

			totalElapsedTime += endTime - startTime;

			Logger.log("HttpManager.post elapsed time : [" + (endTime - startTime) + "], total : [" + totalElapsedTime + "]");

			// Disconnecting closes the underlying socket instead of leaving it for keep-alive
			// reuse.
			if (connection != null)
				connection.disconnect();
			
			try
			{
				SASASN1SP.streamClose(is);
				SASASN1SP.streamClose(out);
			}
			catch (Throwable e)
			{
				return false;
			}
		}

		// Reached only after a caught exception that was not retried.
		return false;
	}

	/**
	 * 문자열을 URL 인코딩한다.
	 * 
	 * @param strParam
	 * @param type
	 * @return
	 */
	private static String encodeUrl(String[] strParam, boolean type) throws UnsupportedEncodingException {
		// Null or empty text returns "" before the charset is looked at.
		String data = strParam[0];
		String encoding = "UTF-8";

		if (StringUtil.isNull(data) == true) {
			return "";
		}

		// The charset is read only when exactly two arguments are given; an empty one keeps UTF-8.
		if (strParam.length == 2) {
			if (StringUtil.isNull(strParam[1]) == false) {
				encoding = strParam[1];
			}
		}

		if (type)
			data = URLEncoder.encode(data, encoding);
		else
			data = URLEncoder.encode(data, encoding).replaceAll("%3D", "=");

		return data;
	}

	/**
	 * URL 인코딩된 문자열을 디코딩한다.
	 * 
	 * @param strParam
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String decodeUrl(String[] strParam) throws UnsupportedEncodingException {
		// Decodes form encoding, e.g. "a%20b+c" becomes "a b c"; on any decoding error the stack
		// trace is printed and the input comes back unchanged.
		String data = strParam[0];
		String encoding = "UTF-8";

		if (strParam.length == 2) {
			encoding = strParam[1];
		}

		try {
			data = URLDecoder.decode(data, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Host를 얻어온다.
	 * 
	 * @param url
	 * @return
	 */
	private static String getHost(String url) {
		// Null or empty input gives "".
		if (StringUtil.isNull(url))
			return "";

		if (url.startsWith("http") == false && url.startsWith("https") == false)
			url = "http://" + url;

		try {
			URL urlObj = new URL(url.trim());

			return urlObj.getHost().trim();
		} catch (MalformedURLException e) {
			Logger.log("HttpManager getHost - MalformedURLException : " + e.getMessage());
		} catch (Exception e) {
			Logger.log("HttpManager getHost - Exception : " + e.getMessage());
		}

		// On a parse failure the possibly prefixed input is returned.
		return url;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public void setCookieManager(CookieManager cookieManager) {
		// Passing another instance's CookieManager makes both instances share one cookie store.
		this.cookieManager = cookieManager;
	}
	
}
