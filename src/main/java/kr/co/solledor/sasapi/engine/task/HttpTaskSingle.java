/*
 * Handles HTTP requests whose path chooses one of five commands: a 1x1 JPEG liveness image, a JSON
 * liveness reply, the configured version, the certificate list, or a scrape batch. handle takes
 * the charset from Content-Type, reads parameters from the raw query for GET or from the body
 * otherwise, pulls out the optional callback and data values, and dispatches on the path. JSON
 * commands return an envelope of ErrorCode, ErrorMessage and Result, written as UTF-8 and wrapped
 * as a JSONP call when a valid callback was given. processScrap runs each InputList entry through
 * a SASManager and can encrypt the collected results with a caller-supplied key.
 */
package kr.co.solledor.sasapi.engine.task;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.cert.CertImplements;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HttpTaskSingle implements HttpHandler {

	public HttpTaskSingle() {}

	// Splits on "&" and then "=" without URL decoding, so "data=%7B%7D&callback=cb" yields
	// data="%7B%7D" and callback="cb". A pair with no "=" maps to "". For "a=b=c" only "b" is
	// kept, and a repeated key overwrites the earlier one.
	private static Map parseQuery(String query) {
		Map params = new HashMap();

		try {
			for (String param : query.split("&")) {
				String[] keyValue = param.split("=");
				if (keyValue.length > 1)
					params.put(keyValue[0], keyValue[1]);
				else
					params.put(keyValue[0], "");
			}
			return params;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// GET, POST
		String method = exchange.getRequestMethod();

		String context = exchange.getRequestURI().toString();
		String contentType = exchange.getRequestHeaders().getFirst("content-type");
		String charset = "";

		// For "text/plain; charset=EUC-KR; x=1", nPos lands just after "charset=" and the value
		// runs to the next ";", giving "EUC-KR".
		if ((contentType != null) && (contentType.indexOf("charset=") > 0)) {
			int nPos = contentType.indexOf("charset=") + "charset=".length();
			if (contentType.indexOf(";", nPos) > 0) {
				charset = contentType.substring(nPos,
						contentType.indexOf(";", nPos));
			} else {
				charset = contentType.substring(nPos);
			}
		}

		// This charset decodes both the body bytes and the URL-encoded callback and data values.
		if (charset.length() == 0) {
			charset = "UTF-8";
		}

		// The URI string still carries the query, so "/ALIVE?callback=f" becomes "ALIVE" after
		// these two steps. Path matching below ignores case.
		if (context.startsWith("/")) {
			context = context.substring(1);
		}

		int nQueryStringPos = context.indexOf("?");
		String data = null;

		if (nQueryStringPos != -1) {
			context = context.substring(0, nQueryStringPos);
		}

		String query = null;
		String callback = null;

		// GET keeps the raw, still percent-encoded query so that only callback and data are
		// decoded. Every other method reads the whole body to end of stream in 1 KB chunks.
		if (method.equalsIgnoreCase("GET")) {
			query = exchange.getRequestURI().getRawQuery();
		} else {
			InputStream is = exchange.getRequestBody();

			if (is != null) {
				ByteArrayOutputStream boa = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int nLen;
				while ((nLen = is.read(buf)) >= 0) {
					boa.write(buf, 0, nLen);
				}
				boa.flush();
				byte[] bResult = boa.toByteArray();
				boa.close();

				// An empty body becomes "" and still goes through parseQuery, which maps the key
				// "" to "".
				if (bResult == null || bResult.length == 0) {
					query = "";
				} else {
					query = new String(bResult, charset);
				}
			}
		}

		Map mapQuery = null;

		if (query != null) {
			try {
				mapQuery = parseQuery(query);
			} catch (Exception e) {
				mapQuery = null;
			}

			if (mapQuery != null) {
				callback = (String) mapQuery.get("callback");
				data = (String) mapQuery.get("data");

				// The callback is decoded and then limited to letters, digits, "_", "$" and ".";
				// any other value drops it, so the reply goes out as plain JSON.
				if (callback != null) {
					callback = URLDecoder.decode(callback, charset);
					// JSONP 콜백 이름은 식별자 문자만 허용
					if (!callback.matches("[A-Za-z0-9_$.]+")) {
						callback = null;
					}
				}

				if (data != null) {
					data = URLDecoder.decode(data, charset);
				}
			}
		}

		// Without a data parameter the whole query or body is the payload, so a POST whose body is
		// raw JSON reaches processScrap undecoded.
		if (data == null) {
			data = query;
		}

		String result = null;

		if (context.equalsIgnoreCase("ALIVE.jpg")) {
			Headers resheaders = exchange.getResponseHeaders();
			resheaders.set("Content-Type", "image/*");
			resheaders.set("Access-Control-Allow-Origin", "*");
			// Headers must be set before this call. A length of 0 tells HttpExchange to stream a
			// body of unknown length.
			exchange.sendResponseHeaders(200, 0);

			BufferedImage bufferedImage = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_RGB);
			// The image is a single black pixel.
			bufferedImage.setRGB(0, 0, 0);

			OutputStream resbody = exchange.getResponseBody();
			ImageIO.write(bufferedImage, "jpg", resbody);
			resbody.flush();
			resbody.close();

		} else if (context.equalsIgnoreCase("ALIVE")) {
			Headers resheaders = exchange.getResponseHeaders();
			resheaders.set("Content-Type", "text/html;charset=UTF-8");
			resheaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			// Every JSON command uses the same envelope; "00000000" marks success.
			JSONObject resultJson = new JSONObject();
			JSONObject resultObj = new JSONObject();
			resultObj.put("Alive", "true");

			resultJson.put("ErrorCode", "00000000");
			resultJson.put("ErrorMessage", "");
			resultJson.put("Result", resultObj);

			result = resultJson.toJSONString();

		} else if (context.equalsIgnoreCase("VERSION")) {
			Headers resheaders = exchange.getResponseHeaders();
			resheaders.set("Content-Type", "text/html;charset=UTF-8");
			resheaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject resultJson = new JSONObject();
			JSONObject resultObj = new JSONObject();

			// The version string comes from the configuration key _SAS_CONFIG_VERSION.
			String version = SASEnvironment.getString("_SAS_CONFIG_VERSION");

			resultObj.put("Version", version);

			resultJson.put("ErrorCode", "00000000");
			resultJson.put("ErrorMessage", "");
			resultJson.put("Result", resultObj);

			result = resultJson.toJSONString();
			
		} else if (context.equalsIgnoreCase("CERTLIST")) {
			Headers resheaders = exchange.getResponseHeaders();
			resheaders.set("Content-Type", "text/html;charset=UTF-8");
			resheaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);

			JSONObject resultJson = new JSONObject();
			JSONObject resultObj = new JSONObject();

			// CertImplements supplies the list already built as a JSON array.
			JSONArray certList = new CertImplements().getCertListToJson();

			resultObj.put("CertList", certList); // 인증서 정보
			
			resultJson.put("ErrorCode", "00000000");
			resultJson.put("ErrorMessage", "");
			resultJson.put("Result", resultObj);

			result = resultJson.toJSONString();

		} else if (context.equalsIgnoreCase("SCRAP")) {
			// processScrap sends its own 200 headers before returning the envelope.
			result = processScrap(exchange, data);
			
		} else {
			// Unknown paths get a 404 with an empty, already closed body, and result stays null.
			exchange.sendResponseHeaders(404, 0);
			exchange.getResponseBody().close();
		}

		// result is null for ALIVE.jpg and for unknown paths, whose bodies were already handled.
		if (result != null) {
			// 응답전문 세팅
			OutputStream os = exchange.getResponseBody();
			if (callback == null) {
				writeResponse(os, result);
			} else {
				// With callback "cb", the body becomes "cb({...});".
				writeResponse(os, callback + "(" + result + ");");
			}
			os.flush();
			os.close();
		}
	}
	
	// The status is always 200; failures are reported only through ErrorCode. Invalid JSON, or
	// JSON that is not an object, gives 80000001. A missing or empty InputList gives success with
	// an empty ResultList.
	private static String processScrap(HttpExchange exchange, String data) throws IOException {
		Headers resheaders = exchange.getResponseHeaders();
		resheaders.set("Content-Type", "text/html;charset=UTF-8");
		resheaders.set("Access-Control-Allow-Origin", "*");
		exchange.sendResponseHeaders(200, 0);

		JSONParser jsonParser = new JSONParser();
		
		JSONObject resultJson = new JSONObject();
		JSONObject resultObj = new JSONObject();

		JSONObject scrapObject = null;
		try {
			// Any parse failure, or a JSON array failing the cast, is swallowed and leaves
			// scrapObject null.
			scrapObject = (JSONObject) jsonParser.parse(data);
		} catch (Exception e) {}

		if (scrapObject == null) {
			resultJson.put("ErrorCode", "80000001");
			resultJson.put("ErrorMessage", "요청전문(JSON)형식이 잘못되었습니다.");
			resultJson.put("Result", resultObj);
			
		} else {
			JSONArray scrapList = null;
			try {
				// An InputList value that is not an array fails the cast and is treated as
				// missing.
				scrapList = (JSONArray)scrapObject.get("InputList");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			String randomBytes=null;
			try{
				randomBytes = (String)scrapObject.get("random-bytes");
			}catch (Exception e) {
				e.printStackTrace();
			}
			JSONArray resultList = new JSONArray(); 
			
			if (scrapList == null || scrapList.size() == 0) {
				resultObj.put("ResultList", resultList);
				
				resultJson.put("ErrorCode", "00000000");
				resultJson.put("ErrorMessage", "");
				resultJson.put("Result", resultObj);
				
			} else {
			    SASManager ms =null;
			    try {
			    	// The manager is acquired only when there is at least one entry. If this
			    	// fails, ms stays null and the whole batch reports 8000F104.
			    	ms = SASManager.getInstance(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			    SeedPublic crypto=null;
			    if (ms != null) {
			    	// 결과 암호화 키 설정
			    	if(randomBytes!=null) {
			    		
			    		byte[] keyBytes=null;
			    		
			    		try {
			    			// Base64 디코딩된 RandomKey
			    			keyBytes = Base64.decode(randomBytes);
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    			resultJson.put("ErrorCode", "8000F104");
			    			resultJson.put("ErrorMessage", "해당 모듈을 실행하는데 실패하였습니다.");
			    			resultJson.put("Result", resultObj);
			    			try {
			    				ms.release();
			    			} catch (Exception e1) {}
			    			return resultJson.toJSONString();
			    		}
			    		
			    		// The derived key, Base64 output and prefix are set, and the cipher is
			    		// registered on the manager under "Crypto".
			    		if(keyBytes!=null) {
			    			crypto=new SeedPublic();
			    			crypto.driveKeyFromByteArray(keyBytes);
			    			crypto.setBinaryMode(SeedPublic.BASE64_MODE);
			    			crypto.setPrefix("|SASAPI_Encrypt|");
			    			ms.setObject(crypto, "Crypto");
			    		}
			    		
			    	}
			        for (int i = 0; i < scrapList.size(); i++) {
			            String scrapResult = null;
			             
			            try {
			                // Each entry runs with its list index as id. A failing entry gets an
			                // error object instead, so later entries still run and ResultList
			                // keeps one element per input, in order.
			                scrapResult = ms.run(i, scrapList.get(i).toString());
			                                        
			            } catch (Exception e) {
			                e.printStackTrace();
			                scrapResult =
			                		"{\n" + 
			                		"\"Output\": {\n" + 
			                		"      \"ErrorCode\": \"8000F104\",\n" + 
			                		"      \"ErrorMessage\": \"해당 모듈을 실행하는데 실패하였습니다.\"\n" + 
			                		"   }\n" + 
			                		"}";                     
			            }
			            resultList.add(parseJsonObject(scrapResult));
			        }
			        if(crypto==null) {
			        	resultObj.put("ResultList", resultList);			        	
			        }else {
			        	// With a key, ResultList becomes one encrypted string of the whole list's
			        	// JSON text.
			        	resultObj.put("ResultList", crypto.enc(resultList.toJSONString()));
			        }
			        
			        resultJson.put("ErrorCode", "00000000");
			        resultJson.put("ErrorMessage", "");
			        resultJson.put("Result", resultObj);
			         
			    } else {
			        resultJson.put("ErrorCode", "8000F104");
			        resultJson.put("ErrorMessage", "해당 모듈을 실행하는데 실패하였습니다.");
			        resultJson.put("Result", resultObj);
			    }
			    
			    try {
			    	// Runs after every batch that had entries, whichever branch was taken.
			    	ms.release();
				} catch (Exception e) {}
			}
		}
		
		return resultJson.toJSONString();
	}
	
	// JSON 객체가 아니면 문자열을 그대로 돌려준다.
	private static Object parseJsonObject(String message) {
		// Returns the parsed object only for a JSON object. Any other text, including a JSON
		// array, is returned unchanged as the original string.
		JSONParser jsonParser = new JSONParser();

		Object obj = message;
		try {
			obj = (JSONObject) jsonParser.parse(message);
		} catch (Exception e) {}
		return obj;
	}

	private static void writeResponse(OutputStream out, String response) throws IOException {
		// Always encodes as UTF-8 to match the charset declared in the response headers, whatever
		// charset the request used.
		byte[] buf = response.getBytes("UTF-8");

		if ((out != null) && (buf != null)) {
			out.write(buf);
		}
	}
}
