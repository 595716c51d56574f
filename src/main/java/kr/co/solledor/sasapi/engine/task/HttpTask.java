/*
 * Serves a local HTTP API through com.sun.net.httpserver, where handle reads the request path and
 * parameters and dispatches to fixed endpoints for liveness, version, certificate listing,
 * scraping, certificate password checks, clearing sessions and local key-value files. Parameters
 * come from the raw query for GET or from the body otherwise, decoded with the Content-Type
 * charset (UTF-8 by default). A "data" parameter carries the JSON input, and a "callback"
 * parameter wraps the reply as JSONP. Scrape sessions are SASManager objects kept in two maps
 * keyed by session ID, and a SessionCleanupTask run every minute is given this handler. Each
 * endpoint method sends the status and headers itself, and handle writes the body afterwards.
 */
package kr.co.solledor.sasapi.engine.task;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.SASRunCompletedListener;
import kr.co.solledor.sasapi.cert.CertImplements;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.scriptengine.ScriptEngine;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Files;
import kr.co.solledor.sasapi.util.MultiLang;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpTask implements HttpHandler {
	// 멀티 세션 세션 ID별 SASManager객체 보관부
	Map<String, SASManager> sessions = new HashMap();
	/**
	 * Last-use time per session ID: set when a scrap keeps its session, removed when the session
	 * is released, and cleared together with sessions.
	 */
	Map<String, Date> sessionTimes = new HashMap();
	/**
	 * Static, so one listener is shared by every HttpTask instance, and setting it on any instance
	 * replaces it for all of them.
	 */
	private static SASRunCompletedListener listener = null;

	public HttpTask() {
		// Each new HttpTask starts its own single-thread scheduler, which runs the cleanup task
		// immediately (delay 0) and then once a minute.
		SessionCleanupTask cleanupTask = new SessionCleanupTask(this);
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(cleanupTask, 0, 1, TimeUnit.MINUTES); // 주기적으로 작업 실행
	}

	/**
	 * Splits on "&" and then "=", keeping only the first two parts of each pair, and values stay
	 * percent-encoded. For example "a=1&b=&c&d=x=y" gives a→"1", b→"", c→"", d→"x". A repeated key
	 * keeps its last value. Any exception is printed and turns the result into null.
	 */
	private static Map parseQuery(String query) {
		Map map = new HashMap();

		try {
			String pairs[] = query.split("&");
			for (String pair : pairs) {
				String keyValue[] = pair.split("=");
				if (keyValue.length > 1) {
					map.put(keyValue[0], keyValue[1]);
				}
				else {
					map.put(keyValue[0], "");
				}
			}
			return map;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Normalizes the path, collects parameters, and picks the endpoint by a case-insensitive path
	 * match. Unknown paths get a 404 with an empty body. For the JSON endpoints the chosen method
	 * has already sent a 200 status with length 0 (chunked), so only the body is written here.
	 */
	public void handle(HttpExchange exchange) throws IOException {
		String callback = null;
		OutputStream os = null;
		String response = null;
		String data = null;
		String method = exchange.getRequestMethod();
		String s = exchange.getRequestURI().toString();
		String queryParameter = null;
		String charset = "";

		// content-type에 따라 charset처리
		String headerContentType = exchange.getRequestHeaders().getFirst("content-type");

		// Takes the charset from Content-Type up to the next ";" or to the end, without trimming.
		// For example "application/x-www-form-urlencoded; charset=EUC-KR" gives "EUC-KR". The ">
		// 0" test ignores a header that starts with "charset=".
		if (null != headerContentType && headerContentType.indexOf("charset=") > 0) {
			int startIdx = headerContentType.indexOf("charset=") + 8;
			if (headerContentType.indexOf(";", startIdx) > 0) {
				int endIdx = headerContentType.indexOf(";", startIdx);
				charset = headerContentType.substring(startIdx, endIdx);
			}
			else {
				charset = headerContentType.substring(startIdx);
			}
		}

		if (0 == charset.length()) {
			charset = "UTF-8";
		}

		// Reduces "/SCRAP?data=..." to "SCRAP", because the URI string may still contain the
		// query.
		if (s.startsWith("/")) {
			s = s.substring(1);
		}

		int idx = s.indexOf("?");
		if (idx != -1) {
			s = s.substring(0, idx);
		}

		if (method.equalsIgnoreCase("GET")) {
			// The raw query is used so that encoded "&" and "=" inside values cannot split pairs,
			// and values are decoded only after parseQuery.
			queryParameter = exchange.getRequestURI().getRawQuery(); // HTTP Method가 'GET'일 경우입니다.
		}
		else {
			// HTTP Method가 'GET'이 아닌 값일 경우입니다.
			InputStream is = exchange.getRequestBody();
			if (null != is) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int i;
				byte strByte[] = new byte[1024];
				// Copies the whole body until end of stream, 1024 bytes at a time.
				while ((i = is.read(strByte)) >= 0) {
					bo.write(strByte, 0, i);
				}
				bo.flush();
				strByte = bo.toByteArray();
				bo.close();
				// An empty body becomes "" rather than null, so it still goes through parseQuery
				// and the data fallback.
				queryParameter = ((strByte == null) || (strByte.length == 0)) ? "" : new String(strByte, charset);
			}
		}

		if (null != queryParameter) {
			Map map = null;
			try {
				map = parseQuery(queryParameter);
			}
			catch (Exception ignored) {
			}

			if (map != null) {
				callback = (String)map.get("callback");
				data = (String)map.get("data");

				// URL Encoding data parameter decoding
				if (null != callback) {
					callback = URLDecoder.decode(callback, charset);
					// JSONP 콜백 이름은 식별자 문자만 허용
					if (!callback.matches("[A-Za-z0-9_$.]+")) {
						callback = null;
					}
				}

				if (null != data) {
					data = URLDecoder.decode(data, charset);
				}
			}
		}

		// With no "data" parameter, the whole query or body is used as the JSON input, so a POST
		// whose body is the JSON itself also works.
		if (null == data) {
			data = queryParameter;
		}

		// ALIVE 응답
		// jpg이미지를 직접 생성해서 응답데이터로 넘겨준다
		if (s.equalsIgnoreCase("ALIVE.jpg")) {
			// Answers with a generated 1x1 black JPEG and returns early, so no JSONP wrapping
			// applies to it.
			Headers header = exchange.getResponseHeaders();
			header.set("Content-Type", "image/*");
			header.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB); // jpg이미지를 직접 생성한다.
			bi.setRGB(0, 0, 0);
			os = exchange.getResponseBody();
			// ImageIO.setUseCache(false) makes ImageIO buffer in memory instead of in a temporary
			// file.
			ImageIO.setUseCache(false);
			ImageIO.write(bi, "jpg", os);
			os.flush();
			os.close();
			return;
		}
		else if (s.equalsIgnoreCase("ALIVE")) {
			// SAS Engine 동작 여부 확인 API
			Headers header = exchange.getResponseHeaders();
			header.set("Content-Type", "text/html;charset=UTF-8");
			header.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject output = new JSONObject();
			JSONObject otype = new JSONObject();
			otype.put("Alive", "true");
			output.put("ErrorCode", "00000000");
			output.put("ErrorMessage", "");
			output.put("Result", otype);
			response = output.toJSONString();
		}
		else if (s.equalsIgnoreCase("VERSION")) {
			// 현재 SAS Engine의 Version 확인 API
			Headers header = exchange.getResponseHeaders();
			header.set("Content-Type", "text/html;charset=UTF-8");
			header.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject output = new JSONObject();
			JSONObject otype = new JSONObject();
			// Reports the configured _SAS_CONFIG_VERSION value.
			otype.put("Version", SASEnvironment.getString("_SAS_CONFIG_VERSION"));
			output.put("ErrorCode", "00000000");
			output.put("ErrorMessage", "");
			output.put("Result", otype);
			response = output.toJSONString();
		}
		else if (s.equalsIgnoreCase("CERTLIST")) {
			// SAS 설치 PC에 생성된 공동인증서를 검색하여 리턴하는 API
			Headers header = exchange.getResponseHeaders();
			header.set("Content-Type", "text/html;charset=UTF-8");
			header.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject output = new JSONObject();
			JSONObject otype = new JSONObject();
			CertImplements certManager = new CertImplements();
			otype.put("CertList", certManager.getCertListToJson());
			output.put("ErrorCode", "00000000");
			output.put("ErrorMessage", "");
			output.put("Result", otype);
			response = output.toJSONString();
		}
		else if (s.equalsIgnoreCase("SCRAP")) {
			// SCRAP 요청을 수행하는 API
			response = scrap(exchange, data);
		}
		else if (s.equalsIgnoreCase("VERIFYPASSWORD")) {
			// 인증서 비밀번호를 검증하는 API
			response = verifyCertificate(exchange, data);
		}
		else if (s.equalsIgnoreCase("CLEAR")) {
			// 기존에 SAS PC에 생성되어있던 모든 SAS SESSION을 삭제하기 위해
			response = clearAllSessions(exchange);
		}
		else if (s.equalsIgnoreCase("LOCALDATA")) {
			// 로컬PC에 키-값을 활용하여 데이터를 관리하기 위해
			try {
				// If localData throws URISyntaxException, response stays null and no body is
				// written below.
				response = localData(exchange, data);
			}
			catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		else {
			// 그 외 경로는 404 응답
			exchange.sendResponseHeaders(404, 0);
			os = exchange.getResponseBody();
			os.close();
			return;
		}

		// 응답데이터 전송
		if (response != null) {
			os = exchange.getResponseBody();
			if (callback != null) {
				// With callback "cb" the body becomes "cb({...});".
				writeResponse(os, callback + "(" + response + ");");
			}
			else {
				writeResponse(os, response);
			}
			os.flush();
			os.close();
		}
	}

	/**
	 * Releases every stored SASManager, then empties both session maps. The finally block always
	 * replaces both maps with new empty ones. An exception anywhere is reported as 99999999, but
	 * the maps are still reset.
	 */
	private String clearAllSessions(final HttpExchange req) throws IOException {
		Headers header = req.getResponseHeaders();
		header.set("Content-Type", "text/html;charset=UTF-8");
		header.set("Access-Control-Allow-Origin", "*");
		req.sendResponseHeaders(200, 0);

		String errCode = "00000000";
		String errMsg = "SAS Session All Clear Success!";
		JSONObject output = new JSONObject();
		JSONObject otype = new JSONObject();
		try {
			if (sessions != null && !sessions.isEmpty()) {
				Set set = sessions.keySet();
				Iterator iterator = set.iterator();

				while (iterator.hasNext()) {
					SASManager manager;
					String key = (String)iterator.next();

					manager = sessions.get(key);
					if (null != manager) {
						// Enters the script engine context on this thread before each release, as
						// scrap does before it runs modules.
						ScriptEngine.contextEnter();
						manager.release();
					}
				}
				sessions.clear();
				if (sessionTimes != null && !sessionTimes.isEmpty()) {
					sessionTimes.clear();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			errCode = "99999999";
			errMsg = "SAS Session All Clear Fail!";
		}
		finally {
			sessions = new HashMap();
			sessionTimes = new HashMap();
		}

		output.put("ErrorCode", errCode);
		output.put("ErrorMessage", errMsg);
		output.put("Result", otype);

		return output.toJSONString();
	}

	/**
	 * Parses the JSON input, resolves or creates a SASManager session, and optionally sets a SEED
	 * cipher (from random-bytes) and a proxy. It then runs each InputList entry in order through
	 * manager.run and collects the results under ResultList. Dsnc "S" keeps the session for later
	 * requests, and any other value releases it afterwards. Every path, including the early error
	 * returns, ends by notifying the listener with the same JSON it returns.
	 */
	private String scrap(final HttpExchange req, final String data) throws IOException {
		Headers header = req.getResponseHeaders();

		long start = System.currentTimeMillis();

		header.set("Content-Type", "text/html;charset=UTF-8");
		header.set("Access-Control-Allow-Origin", "*");
		req.sendResponseHeaders(200, 0);

		JSONParser parser = new JSONParser();
		JSONObject output = new JSONObject();
		JSONObject otype = new JSONObject();

		JSONObject input = null;
		JSONArray inputArray = null;
		JSONArray outputArray = new JSONArray();

		String dsnc = "";
		String trans = "";
		String errLang = "";
		String sessionId = "";

		String random_bytes = null;
		String proxyIp = "";
		String proxyPort = "";
		// The millisecond clock cast to int wraps around and may be negative. It only tags the
		// listener call and the log line.
		int currentId = (int)System.currentTimeMillis();
		String proxyUser = "";
		String proxyPassword = "";
		String proxyTrustStore = "";
		String proxyTrustStorePwd = "";

		try {
			input = (JSONObject)parser.parse(data);
		}
		catch (Exception e) {
			// When the input is not valid JSON, the error language is guessed from "/JPN/" or
			// "/ENG/" in the raw text. Otherwise it stays "" (the default language).
			if (null != data && data.indexOf("/JPN/") >= 0) {
				errLang = "JPN";
			}
			else if (null != data && data.indexOf("/ENG/") >= 0) {
				errLang = "ENG";
			}
		}

		// 비밀번호(Proxy, TrustStore, 인증서) 값은 로그에 남기지 않는다.
		Logger.log("scrap param : " + String.valueOf(data).replaceAll("(?i)(\"[^\"]*(password|pwd|비밀번호)[^\"]*\"\\s*:\\s*)(\"(\\\\.|[^\"\\\\])*\"|[^,}\\]\\s]+)", "$1\"****\""));

		if (input == null) {
			output.put("ErrorCode", "80000001");
			output.put("ErrorMessage", MultiLang.getErrorMessage("80000001", errLang));
			output.put("Result", otype);
		}
		else {
			try {
				// A field of the wrong JSON type throws ClassCastException here. inputArray then
				// becomes null, and the request ends with a success reply and an empty ResultList.
				inputArray = (JSONArray)input.get("InputList");
				dsnc = (String)input.get("Dsnc");
				trans = (String)input.get("Trans");
				errLang = (String)input.get("ErrorLang");

				// Clients must use the key "SAS_SessinID" exactly, and the same key is used in the
				// reply.
				sessionId = (String)input.get("SAS_SessinID");

				// Proxy 정보가 있으면 가져옴
				proxyIp = (String)input.get("ProxyHost");
				proxyPort = (String)input.get("ProxyPort");
				proxyUser = (String)input.get("ProxyUser");
				proxyPassword = (String)input.get("ProxyPassword");
				proxyTrustStore = (String)input.get("TrustStore");
				proxyTrustStorePwd = (String)input.get("TrustStorePassword");
			}
			catch (Exception e) {
				e.printStackTrace();
				inputArray = null;
			}

			try {
				random_bytes = (String)input.get("random-bytes");
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}

			if (inputArray != null && inputArray.size() != 0) {
				SASManager manager = null;
				// SESSION ID 없으면 생성하고 아래에서 가져옴
				if (StringUtil.isNull(sessionId)) {
					try {
						manager = SASManager.getInstance(false);
						sessions.put(String.valueOf(manager.hashCode()), manager);
						Logger.log("SAS_SessinID hashCode ; " + String.valueOf(manager.hashCode()));
						sessionId = String.valueOf(manager.hashCode());
					}
					catch (SASException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Session ID로 SAS manager 객체를 가져온다. (없으면 fail return)
				manager = sessions.get(sessionId);
				if (null != manager) {
					SeedPublic seed = null;
					ScriptEngine.contextEnter();
					// 요청에 random-bytes가 있으면 암호화 객체를 세션의 SASManager에 저장해둔다.
					if (random_bytes != null) {
						byte[] keyArray = null;
						try {
							keyArray = Base64.decode(random_bytes);
						}
						catch (Exception e) {
							e.printStackTrace();
							output.put("ErrorCode", "8000F104");
							output.put("ErrorMessage", MultiLang.getErrorMessage("8000F104", errLang));
							output.put("Result", otype);
							String requestResult = output.toJSONString();

							notifyRunCompleted(currentId, requestResult);
							return requestResult;
						}

						if (null != keyArray) {
							seed = new SeedPublic();
							seed.driveKeyFromByteArray(keyArray);
							seed.setBinaryMode(SeedPublic.BASE64_MODE);
							seed.setPrefix("|SASAPI_Encrypt|");
							manager.setObject(seed, "Crypto");
						}
					}

					// SAS_APPINAME 속성값을 Origin으로 설정한다.
					String origin = extractOrigin(req.getRequestHeaders().getFirst("Referer"));
					SASEnvironment.setString("_SAS_CONFIG_APPNAME", origin);

					// Proxy 정보가 있으면 Proxy 세팅
					if (!StringUtil.isNull(proxyIp) && !StringUtil.isNull(proxyPort)) {
						try {
							manager.setProxy(proxyIp, Integer.parseInt(proxyPort), proxyUser, proxyPassword, proxyTrustStore, proxyTrustStorePwd);
						}
						catch (Exception e) {
							e.printStackTrace();
							output.put("ErrorCode", "80001011");
							output.put("ErrorMessage", MultiLang.getErrorMessage("80001011", errLang));
							output.put("Result", otype);
							String requestResult = output.toJSONString();

							notifyRunCompleted(currentId, requestResult);
							return requestResult;
						}
					}

					// Entries run in order, with their index passed to run. The loop stops after
					// an output containing "CallBackfunc", or when Trans equals the entry's Job
					// and its Output.ErrorCode is not "00000000". For example, with Trans "TX01",
					// the output {"Job":"TX01","Output":{"ErrorCode":"80000002"}} is added and
					// ends the loop.
					for (int i = 0; i < inputArray.size(); i++) {
						String outputString = "";
						boolean bFlag = true;
						try {
							JSONObject tempObj = new JSONObject();
							JSONObject inObj = (JSONObject)inputArray.get(i);

							if (i == 0) {
								Logger.log("==================== Mudule Start : [" + inObj.get("Module") + "] ====================");
							}

							outputString = manager.run(i, inObj.toString());

							if (outputString.indexOf("CallBackfunc") >= 0) {
								bFlag = false;
							}

							if (!StringUtil.isNull(trans)) {
								tempObj = (JSONObject)parser.parse(outputString);
								if (trans.equals(tempObj.get("Job"))) {
									JSONObject bodyDataObj = (JSONObject)tempObj.get("Output");
									if (!"00000000".equals((String)bodyDataObj.get("ErrorCode"))) {
										bFlag = false;
									}
								}
							}

							if (bFlag == false) {
								outputArray.add(parseJsonObject(outputString));
								// The break skips the add at the end of the loop, so each entry is
								// added exactly once.
								break;
							}
						}
						catch (Exception e0) {
							e0.printStackTrace();
							// A failing entry is replaced by a synthesized 8000F104 output, and
							// the loop goes on to the next entry.
							outputString = "{\n" + "\"Output\": {\n" + "      \"ErrorCode\": \"8000F104\",\n" + "      \"ErrorMessage\": \"" + MultiLang.getErrorMessage("8000F104", errLang) + "\"\n" + "   }\n" + "}";
						}
						outputArray.add(parseJsonObject(outputString));
					}

					if (seed == null) {
						otype.put("ResultList", outputArray);
					}
					else {
						// With a cipher set, ResultList becomes a single encrypted string of the
						// whole array's JSON instead of an array.
						otype.put("ResultList", seed.enc(outputArray.toJSONString()));
					}

					output.put("ErrorCode", "00000000");
					output.put("ErrorMessage", "");
					output.put("Result", otype);

					// "S" returns the ID so the caller can reuse the session, "E" returns an empty
					// ID, and any other Dsnc leaves the key out.
					if ("S".equals(dsnc)) {
						otype.put("SAS_SessinID", sessionId);
					}
					else if ("E".equals(dsnc)) {
						otype.put("SAS_SessinID", "");
					}
				}
				else {
					output.put("ErrorCode", "8000F104");
					output.put("ErrorMessage", MultiLang.getErrorMessage("8000F104", errLang));
					output.put("Result", otype);
				}

				// Any Dsnc other than "S" releases the session. When manager is null, release
				// throws and is caught, and the finally block still drops the ID from both maps.
				if (!"S".equals(dsnc)) {
					try {
						manager.release();
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}
					finally {
						sessions.remove(sessionId);
						sessionTimes.remove(sessionId);
					}
				}
				else {
					// Refreshing the time keeps a retained session marked as recently used.
					sessionTimes.put(sessionId, new Date());
				}
			}
			else {
				// A missing or empty InputList succeeds with an empty ResultList, and no session
				// is created.
				otype.put("ResultList", outputArray);
				output.put("ErrorCode", "00000000");
				output.put("ErrorMessage", "");
				output.put("Result", otype);
			}
		}

		String requestResult = output.toJSONString();

		long end = System.currentTimeMillis();
		Logger.log("http scrap end ! - currentId : " + currentId + " - 소요시간 : " + (end - start) / 1000.0f + "초");

		notifyRunCompleted(currentId, requestResult);

		return requestResult;
	}

	/**
	 * Stores, reads or deletes a UTF-8 text file named by Token in a UserConfig directory,
	 * according to Job (SET, GET or CLEAR). The base directory is the user's
	 * Documents/Solledor/iSASService when os.name starts with "Mac". Otherwise it is the parent of
	 * the location this class was loaded from. Only a successful GET reply has a Result key.
	 */
	private static String localData(final HttpExchange req, final String data) throws IOException, URISyntaxException {
		Headers header = req.getResponseHeaders();
		header.set("Content-Type", "text/html;charset=UTF-8");
		header.set("Access-Control-Allow-Origin", "*");
		req.sendResponseHeaders(200, 0);

		JSONParser parser = new JSONParser();
		JSONObject output = new JSONObject();
		JSONObject otype = new JSONObject();

		JSONObject input = null;
		String job = "";
		String tokenNm = "";
		String dataValue = "";
		String random_bytes = "";

		String errorCode = null;

		String userConfigDirPath = null;
		File jarPath = null;
		// CODESOURCE
		CodeSource codeSource = HttpTask.class.getProtectionDomain().getCodeSource();
		File jarFile = null;

		String OS = System.getProperties().getProperty("os.name");
		if (OS.length() >= 3 && OS.substring(0, 3).compareToIgnoreCase("MAC") == 0) {
			userConfigDirPath = "/Users/" + System.getProperties().getProperty("user.name") + "/Documents/Solledor/iSASService/";
		}
		else {
			try {
				jarFile = new File(codeSource.getLocation().toURI().getPath());
			}
			catch (URISyntaxException e) {
				throw e;
			}
			jarPath = jarFile.getParentFile();
			userConfigDirPath = jarPath.getPath();
		}

		Logger.log("UserConfig Dir Path [" + userConfigDirPath + "]");

		try {
			input = (JSONObject)parser.parse(data);
		}
		catch (Exception e) {
		}

		// Later checks overwrite errorCode, so the last failure wins. For example, a missing Job
		// and a missing Token give 80001003. An unknown Job with a Token gives 80001002.
		if (input == null || input.isEmpty()) {
			errorCode = "80000001";
		}
		else {
			Logger.log("inData : " + input.toJSONString());
			try {
				job = (String)input.get("Job");
				job = trimOrEmpty(job).toUpperCase();

				tokenNm = (String)input.get("Token");
				tokenNm = trimOrEmpty(tokenNm);

				dataValue = (String)input.get("Data");
				dataValue = trimOrEmpty(dataValue);

				random_bytes = (String)input.get("random-bytes");
				random_bytes = trimOrEmpty(random_bytes);
			}
			catch (Exception e1) {
				e1.printStackTrace();

			}
			// Keeps only Hangul syllables, ASCII letters, digits and whitespace, so "/", "\" and
			// "." cannot reach the file name. For example "../my.key" becomes "mykey".
			tokenNm = tokenNm.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]", "");
			if (StringUtil.isNull(job)) {
				errorCode = "80001001";
			}

			if (StringUtil.isNull(tokenNm)) {
				errorCode = "80001003";
			}

			if ("SET".equals(job)) {
				if (StringUtil.isNull(dataValue)) {
					errorCode = "80001004";
				}
			}
			else if ("GET".equals(job) || "CLEAR".equals(job)) {

			}
			else if (!StringUtil.isNull(job)) {
				errorCode = "80001002";
			}

			if (StringUtil.isNull(errorCode)) {
				// The directory is created on first use, and the result of mkdirs is not checked.
				File userConfigDir = new File(userConfigDirPath + "/UserConfig");

				if (!userConfigDir.exists()) {
					userConfigDir.mkdirs();
					Logger.log("localData 폴더를 생성합니다.");
				}
				else {
					Logger.log("localData 폴더가 존재합니다.");
				}

				File localFile = new File(userConfigDir.getAbsolutePath() + "/" + tokenNm);
				Logger.log("localFile AbsolutePath [" + localFile.getAbsolutePath() + "]");

				if ("SET".equals(job)) {
					try {
						Logger.log("===== 파일 저장을 시작합니다 =====");
						// With random-bytes, Data arrives SEED-encrypted with the same prefix and
						// Base64 mode used in scrap. It is decrypted before writing, so the file
						// holds plain text.
						if (!StringUtil.isNull(random_bytes)) {
							SeedPublic seed = new SeedPublic();
							seed.driveKeyFromByteArray(Base64.decode(random_bytes));
							seed.setPrefix("|SASAPI_Encrypt|");
							seed.setBinaryMode(SeedPublic.BASE64_MODE);

							dataValue = seed.dec(dataValue);

							Logger.log("decrypted Data [" + dataValue + "]");
						}

						Files.writeBytes(localFile, dataValue.getBytes("UTF-8"));

					}
					catch (Exception e) {
						e.printStackTrace();
						errorCode = "80001007"; // 파일생성 실패
					}

				}
				else if ("GET".equals(job)) {

					// GET on a missing file gives 80001006.
					if (!localFile.exists()) {
						Logger.log("[" + tokenNm + "] 파일이 존재하지 않습니다.");
						errorCode = "80001006"; // 파일조회 실패
					}
					else {
						try {
							Logger.log("===== 파일 조회를 시작합니다 =====");
							String encData = new String(Files.readBytes(localFile), "UTF-8");

							// With random-bytes, the stored text is encrypted again for the reply
							// only.
							if (!StringUtil.isNull(random_bytes)) {
								SeedPublic seed = new SeedPublic();
								seed.driveKeyFromByteArray(Base64.decode(random_bytes));
								seed.setPrefix("|SASAPI_Encrypt|");
								seed.setBinaryMode(SeedPublic.BASE64_MODE);

								encData = seed.enc(encData);
								Logger.log("encrypted Data [" + encData + "]");
							}

							otype.put("Data", encData);
							output.put("Result", otype);
						}
						catch (Exception e) {
							e.printStackTrace();
							errorCode = "80001008"; // 파일조회 실패
						}
					}
				}
				else if ("CLEAR".equals(job)) {
					Logger.log("===== 파일 삭제를 시작합니다 =====");
					// CLEAR gives 80001010 for a missing file and 80001009 when the delete call
					// returns false.
					if (localFile.exists()) {
						boolean deleted = localFile.delete();
						if (deleted) {
							Logger.log("[" + tokenNm + "] 파일 삭제를 성공하였습니다.");
						}
						else {
							Logger.log("[" + tokenNm + "] 파일 삭제를 실패하였습니다.");
							errorCode = "80001009"; // 파일삭제 실패
						}
					}
					else {
						errorCode = "80001010"; // 파일이 존재하지 않음
						Logger.log("[" + tokenNm + "] 파일이 존재하지 않습니다.");
					}
				}
			}

		}

		if (StringUtil.isNull(errorCode)) {
			errorCode = "00000000";
		}

		output.put("ErrorCode", errorCode);
		// The message is always looked up with language "".
		output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));

		return output.toJSONString();
	}

	public void addTaskRunCompletedListener(SASRunCompletedListener l) {
		// Writes the shared static field, and passing null turns notification off.
		HttpTask.listener = l;
	}

	/**
	 * http 통신 요청을 완료할 시 수행할 콜백함수
	 * 
	 * @param requestResult
	 */
	private static void notifyRunCompleted(int requestId, String requestResult) {
		// Runs the listener synchronously on the thread handling the HTTP request, before the
		// response body is written.
		if (listener != null) {
			listener.onSASRunCompleted(requestId, requestResult);
		}
	}

	/**
	 * JSON 객체로 파싱한다. JSON 객체가 아니면 문자열을 그대로 돌려준다.
	 */
	private static Object parseJsonObject(final String param) {
		JSONParser parser = new JSONParser();
		Object obj = param;
		try {
			// The cast accepts only JSON objects. An array or a scalar throws ClassCastException,
			// and the raw string is returned instead: "[1]" stays the string "[1]".
			obj = (JSONObject)parser.parse(param);
		}
		catch (Exception e) {
		}
		return obj;
	}

	/**
	 * Checks in order that RDN is present (80004000), Password is present (80004040), the
	 * certificate is found (80004100) and the password is correct (80004041), returning at the
	 * first failure. On success the public key and the Base64 private key data are each
	 * AES-encrypted with RandomByte.
	 */
	private static String verifyCertificate(final HttpExchange req, final String data) throws IOException {
		Headers header = req.getResponseHeaders();
		header.set("Content-Type", "text/html;charset=UTF-8");
		header.set("Access-Control-Allow-Origin", "*");
		req.sendResponseHeaders(200, 0);

		JSONParser parser = new JSONParser();
		JSONObject output = new JSONObject();

		JSONObject input = null;
		String certName = "";
		String certPassword = "";
		String expiryDate = "";
		String errorCode = "";
		CertImplements certImp = null;
		String random_byte = "";

		try {
			input = (JSONObject)parser.parse(data);
		}
		catch (Exception e) {
		}

		if (input == null || input.isEmpty()) {
			errorCode = "80000001";
		}
		else {
			// 비밀번호는 로그에 남기지 않는다.
			JSONObject logInput = new JSONObject();
			// Password is removed from a copy, so the logged JSON lacks it while the input keeps
			// it.
			logInput.putAll(input);
			logInput.remove("Password");
			Logger.log("inData : " + logInput.toJSONString());
			try {
				certName = (String)input.get("RDN");
				certName = trimOrEmpty(certName);

				certPassword = (String)input.get("Password");
				certPassword = trimOrEmpty(certPassword);

				expiryDate = (String)input.get("ExpiryDate");
				expiryDate = trimOrEmpty(expiryDate);

				random_byte = (String)input.get("RandomByte");
				random_byte = trimOrEmpty(random_byte);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			if (StringUtil.isNull(certName)) {
				errorCode = "80004000";
				output.put("ErrorCode", errorCode);
				output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));
				return output.toJSONString();
			}

			if (StringUtil.isNull(certPassword)) {
				errorCode = "80004040";
				output.put("ErrorCode", errorCode);
				output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));
				return output.toJSONString();
			}

			JSONObject certInput = new JSONObject();
			// findCert receives the name, password and expiry date under these Korean keys.
			certInput.put("이름", certName);
			certInput.put("비밀번호", certPassword);
			certInput.put("만료일자", expiryDate);

			certImp = new CertImplements();

			// 검색된 인증서가 유의미한지 체크한다.
			try {
				if (certImp.findCert(certInput.toJSONString())) {
					System.out.println("인증서 찾기 성공");
				}
				else {
					errorCode = "80004100";
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				errorCode = "80004100";
			}
			if (!StringUtil.isNull(errorCode)) {
				output.put("ErrorCode", errorCode);
				output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));
				return output.toJSONString();
			}

			try {
				if (certImp.verifyPassword(certPassword)) {
					System.out.println("비밀번호 검증 성공");
				}
				else {
					errorCode = "80004041";
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				errorCode = "80004041";
			}
			if (!StringUtil.isNull(errorCode)) {
				output.put("ErrorCode", errorCode);
				output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));
				return output.toJSONString();
			}

		}

		// 입력값이 없어 인증서를 찾지 않은 경우
		if (certImp == null) {
			output.put("ErrorCode", errorCode);
			output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));
			return output.toJSONString();
		}

		String pubKey = certImp.getPublicKey();
		String priKey = new String(Base64.encode(certImp.getPrivateKeyData()));

		if (StringUtil.isNull(errorCode)) {
			errorCode = "00000000";
		}
		// An empty RandomByte makes aesEncrypt return "", so PubKey and PriKey come back empty
		// while ErrorCode is still "00000000".
		String encPubKey = aesEncrypt(pubKey, random_byte);
		String encPriKey = aesEncrypt(priKey, random_byte);

		output.put("PubKey", encPubKey);
		output.put("PriKey", encPriKey);

		output.put("ErrorCode", errorCode);
		output.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, ""));

		return output.toJSONString();
	}

    /**
	 * @사용처: verifyCertificate로 가져온 키를 AESEcbPkcs5Padding을 사용하여 암호화한다.
	 * @param data 평문
	 * @param key key
	 * @return 암호문
	 */
	private static String aesEncrypt(String data, String key) {
		// The key string's bytes in the platform default charset are the raw AES key, so they must
		// be 16, 24 or 32 bytes long. Any other length makes init throw, and the result is then
		// "". The output is the Base64 of the AES/ECB/PKCS5Padding ciphertext.
		String result = "";
		if(StringUtil.isNull(data) || StringUtil.isNull(key)) return "";
		
		try {
			SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			result = new String(Base64.encode(cipher.doFinal(data.getBytes())));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 응답문자열을 출력스트림에 기록한다.
	 * 
	 * @param resOs 응답 OutputStream
	 * @param str 응답문자열
	 * @throws IOException
	 */
	private static void writeResponse(OutputStream resOs, String str) throws IOException {
		// Encodes as UTF-8 to match the charset declared in the response Content-Type.
		byte[] bytes = str.getBytes("UTF-8");
		if (null != resOs && null != bytes) {
			resOs.write(bytes);
		}
	}

	/**
	 * Referer에서 protocol://host 형태의 origin을 추출한다.
	 * 
	 * @param referer
	 * @return origin, referer가 없으면 ""
	 */
	private static String extractOrigin(final String referer) {
		if (StringUtil.isNull(referer)) {
			return "";
		}

		String origin = referer;

		try {
			origin = origin.trim();
			origin = URLDecoder.decode(origin, "UTF-8");
			origin = new String(origin.getBytes("iso-8859-1"), "utf-8");

			if (!"".equals(origin)) {
				URL url = new URL(origin);
				origin = url.getProtocol() + "://" + url.getHost();
			}
		}
		catch (UnsupportedEncodingException | MalformedURLException e) {
		}

		return origin;
	}

	/**
	 * Turns null or a value StringUtil.isNull accepts into "", so callers can trim and compare
	 * without null checks.
	 */
	private static String trimOrEmpty(String src) {
		if (StringUtil.isNull(src)) {
			return "";
		}
		return src.trim();
	}
}
