/*
 * Runs one JSON request through a script engine built from an existing engine, sharing that
 * engine's cookie manager and sessions object. It returns the engine's JSON reply or a JSON error.
 * The expected order is setScriptEngine, then optionally setSasLogger and setContext, then run.
 * run validates the request, loads and runs the named module, and releases the engine whatever the
 * outcome. The V8 flag, the Android context and the cancel flag are static, so every instance
 * shares them. Generic script failures are also posted as form data to an error log endpoint.
 */
package kr.co.solledor.sasapi;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.util.HashMap;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.common.SASLoggerListener;
import kr.co.solledor.sasapi.common.SASSessions;
import kr.co.solledor.sasapi.http.HttpManager;
import kr.co.solledor.sasapi.script.ConnectionFailedException;
import kr.co.solledor.sasapi.script.ScriptNotFoundException;
import kr.co.solledor.sasapi.scriptengine.ScriptEngine;
import kr.co.solledor.sasapi.scriptengine.V8ScriptEngine;
import kr.co.solledor.sasapi.util.MultiLang;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CloneSASManager
{
    private ScriptEngine scriptEngine = null;
    private V8ScriptEngine v8ScriptEngine = null;
    private long sasLoggerId = 0L;
    /**
     * Chooses the engine kind in setScriptEngine, setSasLogger, release and processRequest; it has
     * to keep one value from setScriptEngine until run returns, since each call picks an engine
     * field by it.
     */
    private static boolean v8Mode = false;
    private static Context context = null;
    private SASLoggerListener sasLoggerListener = null;
    /**
     * Static, so cancel on one instance affects every instance; it is copied into the HttpManager
     * of engines built afterwards and turns any later request into 8000F102.
     */
    private static boolean cancelled = false;

    public static CloneSASManager getInstance() throws SASException
    {
        // Each call gives a fresh manager; only the static fields carry over between them.
        return new CloneSASManager();
    }

    public void setScriptEngine(ScriptEngine scriptEngine) throws SASException
    {
        if (scriptEngine == null)
        {
            throw new SASException("", "ScriptEngine is not initialized.");
        }

        HashMap<String, Object> infor = new HashMap<String, Object>();

        HttpManager hm = new HttpManager();
        // The source engine's own CookieManager, so the new engine shares its cookies.
        CookieManager cookieManager = scriptEngine.getHttpRequest().getCookieManager();
        hm.setCookieManager(cookieManager);
        // The flag's current value is passed here, so cancelling later does not change this
        // HttpManager's setting.
        hm.setDisconnected(cancelled);

        infor.put("httpRequest", hm);

        // The source engine's sessions object is reused and marked non-root before being handed
        // on.
        SASSessions t_SASSessions = scriptEngine.getSASSessions();
        t_SASSessions.setRoot(false);
        infor.put("SASSessions", t_SASSessions);
        if (CloneSASManager.v8Mode)
        {
            this.v8ScriptEngine = V8ScriptEngine.getInstance(infor);
        }
        else
        {
            this.scriptEngine = ScriptEngine.getInstance(infor);
        }
    }

    public void setSasLogger(SASLoggerListener listener)
    {
        if (listener != null)
        {
            // setScriptEngine must be called first, since the engine it makes is read here.
            this.sasLoggerId = CloneSASManager.v8Mode ? this.v8ScriptEngine.getSasLoggerId() : this.scriptEngine.getSasLoggerId();
            // Logging starts under the engine's own logger id; run reads the collected debug text
            // back with the same id after processing.
            Logger.startLogger(this.sasLoggerId);
            this.sasLoggerListener = listener;
        }
    }

    public void setContext(Context context)
    {
        if (context != null)
        {
            CloneSASManager.context = context;
            // This app name is later sent as appName with error log entries.
            SASEnvironment.setString("_SAS_CONFIG_APPNAME", CloneSASManager.context.getPackageName());
        }
    }

    public void cancel(boolean cancel)
    {
        CloneSASManager.cancelled = cancel;
    }

    public static void setV8Mode(boolean v8Mode)
    {
        CloneSASManager.v8Mode = v8Mode;
    }

    public void release() throws SASException
    {
        if (CloneSASManager.v8Mode)
        {
            v8ScriptEngine.release();
        }
        else
        {
            scriptEngine.release();
        }
    }

    /**
     * Keeps every field of the request and sets Output to code 8000F107 with a fixed message; if
     * the request is not JSON, parsing fails and the result is the empty object {}.
     */
    private static String buildErrorResponse(String inString)
    {
        JSONObject jsonOutput = new JSONObject();
        JSONParser jpar = new JSONParser();

        try
        {
            JSONObject outPutObject = new JSONObject();
            jsonOutput = (JSONObject) jpar.parse(inString);
            outPutObject.put("ErrorCode", "8000F107");
            outPutObject.put("ErrorMessage", "해당 모듈 실행 중 애플리케이션 에러가 발생하였습니다.");
            jsonOutput.put("Output", outPutObject);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return jsonOutput.toJSONString();
    }

    public String run(int nResultIndex, String inString) throws SASException
    {
        if (scriptEngine == null && v8ScriptEngine == null)
        {
            throw new SASException("", "ScriptEngine is not initialized.");
        }

        String outString;

        try
        {
            outString = processRequest(inString);

            if (this.sasLoggerListener != null)
            {
                // The debug log reaches the listener only on success, before the engine is
                // released.
                String strLog = Logger.getDebug(this.sasLoggerId);
                this.sasLoggerListener.onSASLogger(strLog);
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            // Any Throwable from processing or from the listener becomes the 8000F107 reply
            // instead of leaving this method.
            outString = buildErrorResponse(inString);
        }
        finally
        {
            // Release runs on success and on failure, so setScriptEngine has to be called again
            // before another run.
            this.release();
        }

        return outString;
    }

    /**
     * Gathers at most one error code through a series of checks, where a later check overwrites an
     * earlier one, and runs the script only when no code was set.
     */
    private String processRequest(String inString)
    {
        String outPutString = "";
        JSONParser jpar = new JSONParser();
        String module = "";
        JSONObject jsonObject = null;
        String errorCode = null;
        String errorLang = "";

        try
        {
            jsonObject = (JSONObject) jpar.parse(inString);
            errorLang = (String) jsonObject.get("ErrorLang");
            StringUtil.clearString(inString);
            // From here on the script receives the re-serialised JSON, not the caller's raw text.
            inString = jsonObject.toString();
        }
        catch (Exception e0)
        {
            Logger.err("inString이 Json형식이 아닙니다. [" + inString + "]");
            jsonObject = null;

            // Without parsed JSON, the language is guessed from "/JPN/" or "/ENG/" markers in the
            // raw text, else it stays empty.
            if (inString.indexOf("/JPN/") >= 0)
            {
                errorLang = "JPN";
            }
            else if (inString.indexOf("/ENG/") >= 0)
            {
                errorLang = "ENG";
            }
        }

        if (jsonObject == null)
        {
            outPutString = "{\n" + "\"Output\": {\n" + "      \"ErrorCode\": \"80000001\",\n"
                    + "      \"ErrorMessage\": \"" + MultiLang.getErrorMessage("80000001", errorLang) + "\"\n" + "   }\n" + "}";
            return outPutString;
        }

        // A missing context counts only when the platform setting is _SAS_CONFIG_PLATFORM_ANDROID;
        // then it gives 80000002 unless a later check overwrites it.
        if (context == null)
        {
            if (SASEnvironment.getString("_SAS_CONFIG_PLATFORM").equals("_SAS_CONFIG_PLATFORM_ANDROID"))
            {
                errorCode = "80000002";
            }
        }

        module = (String) jsonObject.get("Module");
        Logger.log("sasapi - Module : " + module);

        if (StringUtil.isNull(module))
        {
            errorCode = "80000001";
        }
        else
        {
            module = module.trim();
        }

        // A module name that still holds a space after trimming, such as "a b", is rejected with
        // 80000001.
        if (module != null && module.indexOf(" ") >= 0)
        {
            errorCode = "80000001";
        }

        // Checked last, so cancellation overrides any earlier code.
        if (cancelled)
        {
            errorCode = "8000F102";
        }

        Exception runScriptException = null;

        try
        {
            if (StringUtil.isNull(errorCode))
            {
                if (CloneSASManager.v8Mode)
                {
                    v8ScriptEngine.loadScript(module);
                    outPutString = v8ScriptEngine.runScript(module, inString);
                }
                else
                {
                    scriptEngine.loadScript(module);
                    outPutString = scriptEngine.runScript(module, inString);
                }
            }
        }
        catch (ScriptNotFoundException e)
        {
            // A missing script maps to 8000F103, a failed connection to 80001000 and any other
            // exception to 8000F104; only that last case keeps the exception for the stack trace
            // below.
            errorCode = "8000F103";
        }
        catch (ConnectionFailedException e)
        {
            errorCode = "80001000";
        }
        catch (Exception e)
        {
            errorCode = "8000F104";
            runScriptException = e;
        }

        if (!StringUtil.isNull(errorCode))
        {
            JSONObject jsonValue = new JSONObject();
            jsonValue.put("ErrorCode", errorCode);
            jsonValue.put("ErrorMessage", MultiLang.getErrorMessage(errorCode, errorLang));

            jsonObject.put("Output", jsonValue);
            // The caller's Input value is masked before the request object is returned as the
            // reply.
            jsonObject.put("Input", "****");

            // 스크립트 실행 예외는 에러 로그 서버로 전송
            if ("8000F104".equals(errorCode))
            {
                String strStackTrace = null;
                StringWriter sw = new StringWriter();

                if (runScriptException != null)
                {
                    runScriptException.printStackTrace(new PrintWriter(sw));
                    strStackTrace = sw.toString();
                }

                // The refined code and stack trace go into jsonValue, so they also appear in the
                // Output returned to the caller.
                String newErrorCode = "8000F104";

                // Example: a trace containing org.mozilla.javascript reports 8000F105; one
                // containing "updateScript error" but not that package reports 8000F106.
                if (strStackTrace.contains("org.mozilla.javascript"))
                {
                    newErrorCode = "8000F105";
                }
                else if (strStackTrace.contains("updateScript error"))
                {
                    newErrorCode = "8000F106";
                }

                jsonValue.put("ErrorCode", newErrorCode);
                jsonValue.put("E_StackTrace", strStackTrace);

                if (!StringUtil.isNull(inString) && !jsonValue.isEmpty())
                {
                    try
                    {
                        JSONParser parser = new JSONParser();
                        JSONObject inObject = (JSONObject) parser.parse(inString);
                        HttpManager hm = new HttpManager();

                        // dvcID is the URL-encoded MD5 hash of the re-serialised request text;
                        // every other field is URL-encoded as UTF-8 as well.
                        String dvcID = hm.URLEncodeAll(StringUtil.Hash("MD5", inString), "UTF-8");
                        String pltfName = hm.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_PLATFORM"), "UTF-8");
                        String appName = hm.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_APPNAME"), "UTF-8");
                        String libVrs = hm.URLEncodeAll(SASEnvironment.getString("_SAS_CONFIG_VERSION"), "UTF-8");
                        String scrtName = hm.URLEncodeAll((String) inObject.get("Module"), "UTF-8");
                        String clsName = hm.URLEncodeAll((String) inObject.get("Class"), "UTF-8");
                        String jobName = hm.URLEncodeAll((String) inObject.get("Job"), "UTF-8");

                        String errCode = hm.URLEncodeAll((String) jsonValue.get("ErrorCode"), "UTF-8");
                        String logData = hm.URLEncodeAll((String) jsonValue.get("E_StackTrace"), "UTF-8");
                        String customField = hm.URLEncodeAll("ExceptionStackTrace", "UTF-8");

                        String strReqURL = "https://errlog.example:8443/jsp/ins_errlog.jsp";
                        String strReqData = "dvcID=" + dvcID;
                        strReqData += "&appName=" + appName;
                        strReqData += "&pltfName=" + pltfName;
                        strReqData += "&libVrs=" + libVrs;
                        strReqData += "&scrtName=" + scrtName;
                        strReqData += "&clsName=" + clsName;
                        strReqData += "&jobName=" + jobName;
                        strReqData += "&errCode=" + errCode;
                        strReqData += "&logData=" + logData;
                        strReqData += "&customField=" + customField;

                        // Only encoding and parse failures are caught here; any other exception
                        // from the post leaves processRequest and becomes the 8000F107 reply in
                        // run.
                        hm.post(strReqURL, strReqData);

                    }
                    catch (UnsupportedEncodingException e2)
                    {
                        e2.printStackTrace();
                    }
                    catch (ParseException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }

            // The error reply is the whole request object, now carrying Output and the masked
            // Input.
            outPutString = jsonObject.toJSONString();
        }

        // On success this is exactly the text returned by runScript.
        return outPutString;
    }
}
