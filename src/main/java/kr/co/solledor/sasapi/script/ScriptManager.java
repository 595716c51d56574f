package kr.co.solledor.sasapi.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.crypt.customcipher.AESCipher;
import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.GZip;
import kr.co.solledor.sasapi.util.StringByByte;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ScriptManager {
    /**
     * 스크립트 매니저의 인스턴스
     */
    private static ScriptManager instance = null;

    // 인터페이스 버전
    private static String interfaceVersion = "02";

    // 스크립트 서버 연결 대상컴퓨터 주소.  "127.0.0.1:1024" 형식으로 쓴다. 포트번호를 ':'로 이어 여러 개 쓰면 순서대로 접속을 시도한다.
    private static String defaultAddress = "127.0.0.1:1024:1025";

    // 메시지 앞단에 붙는 전체길이 값 크기
    private static int lengthFieldWidth = 6;
    // 전송시 요청 Version 앞단에 붙는 Version
    private static int versionWidth = 2;
    // 전송시 AppName 크기
    private static int appNameWidth = 20;
    // 전송시 단말구분 크기
    private static int deviceInfoWidth = 1;
    // 전송시 버전 크기
    private static int scriptVersionWidth = 10;
    // 수신시 결과코드 크기
    private static int resultCodeWidth = 4;
    // 스크립트 서버와의 연결 재시도 횟수 카운터. 3회까지 재시도한다.
    private static int retryCount = 0;

    private static int saltLength = 20;   // Salt 의 크기 (byte)

    private static String platformKey = "PlatformName";
    private static String appNameKey = "AppName";
    private static String scriptNameKey = "ScriptName";
    private static String scriptVersionKey = "ScriptVersion";
    private static String resultCodeKey = "ResultCode";
    private static String scriptKey = "Script";

    private String host = "";
    private int[] ports = null;

    private String appName = "";
    private String deviceInfo = "";
    // 스크립트를 저장할 HashMap
    private HashMap scripts = null;


    private ScriptManager(String strAppName, String strDeviceInfo) {
        scripts = new HashMap();
        appName = strAppName;
        deviceInfo = strDeviceInfo;
    }

    /**
     * 스크립트 매니저를 기본 서버설정으로 초기화한다.<br>
     * 반드시 한 번 호출되어야 한다.
     * @throws SASException 스크립트 매니저가 정상적으로 초기화되지 않을 경우
     */
    public static synchronized void initInstance() throws SASException {
        initInstance(defaultAddress, "", "");
    }

    /**
     * 스크립트 매니저를 초기화한다.<br>
     * 반드시 한 번 호출되어야 한다.
     * @param strAddress 스크립트 서버가 위치한 IP(접속 대기 포트)
     * @param strAppName 앱이름
     * @param strDeviceInfo 단말구분
     * @throws SASException 스크립트 매니저가 정상적으로 초기화되지 않을 경우
     */
    public static synchronized void initInstance(String strAddress, String strAppName, String strDeviceInfo) throws SASException {
        if (null == instance) {
            instance = new ScriptManager(strAppName, strDeviceInfo);

            String addressParts[] = strAddress.split("\\:");
            if (addressParts.length >= 2) {
                instance.host = addressParts[0];
                instance.ports = new int[addressParts.length - 1];
                for (int i = 0; i < instance.ports.length; i++) {
                    instance.ports[i] = Integer.parseInt(addressParts[i + 1]);
                }
            } else {
                throw new SASException("", "Invalid Address Exception");
            }
        }
    }

    /**
     * 스크립트 매니저를 반환한다.
     * @return <code>ScriptManager</code>의 인스턴스
     */
    public static synchronized ScriptManager getInstance() throws SASException {
        if (null == instance) {
            throw new SASException("", "ScriptManager is not initialized.");
        }

        return instance;
    }

    /**
     * ScriptManager가 사용할 전송 버전을 정한다.<br/>
     * 전송 버전을 01, 02 중에서 선택할 수 있도록 함.
     * @param interfaceVersion
     *            지정할 전송 버전
     * @return 성공여부
     */
    public static boolean setInterfaceVersion(String interfaceVersion) {
        boolean result = false;
        if (null == interfaceVersion) {
            result = false;
        } else if (interfaceVersion.length() < versionWidth) {
            result = false;
        } else {
            ScriptManager.interfaceVersion = interfaceVersion;
            result = true;
        }
        return result;
    }

    /**
     * 현재 사용중인 전송 버전을 반환한다.
     * @return 현재 버전(String 형태)
     */
    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    /**
     * 현재 사용중인 전송 버전의 메이저 버전을 반환한다.
     * @return 현재 버전(String 형태)
     */
    public String getMajorVersion() {
        return interfaceVersion.substring(0, 1);
    }

    /**
     * 현재 사용중인 전송 버전의 마이너 버전을 반환한다.
     * @return 현재 버전(String 형태)
     */
    public String getMinorVersion() {
        return interfaceVersion.substring(1, 2);
    }

    /**
     * ScriptManager가 관리하는 앱이름을 반환한다.
     * @return 현재 앱이름
     */
    public String getAppName() {
        return appName;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * ScriptManager가 현재 스크립트를 포함하고 있는지 여부를 반환한다.
     * @param strScriptName 포함된 스크립트 여부를 확인하기 위한 스크립트 이름 (+ 구분자로 복수 개 스크립트명 지정 가능)
     * @return 포함되어 있으면 <code>true</code> 아니면 <code>false</code>
     */
    // 스크립트 매니저가 캐싱하고 있는 스크립트 있는지 확인
    public boolean containsScript(String strScriptName) {
        if (strScriptName.length() <= 0) {
            return false;
        }

        String[] scriptArray = strScriptName.split("\\+");
        for (int i = 0; i < scriptArray.length; i++) {
            if (!scripts.containsKey(scriptArray[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * ScriptManager에 스크립트를 등록한다.
     * @param strScriptName 등록할 스크립트의 이름
     * @param strScriptContents 등록할 스크립트의 내용
     * @param strScriptVersion 등록할 스크립트의 버전
     */
    // 스크립트 매니저에 스크립트 추가
    private void addScript(String strScriptName, String strScriptContents, String strScriptVersion) {
        ScriptEntry se = new ScriptEntry(strScriptContents, strScriptVersion);
        scripts.put(strScriptName, se);
    }

    /**
     * ScriptManager에 등록된 스크립트의 버전을 반환한다.
     * @param strScriptName 버전을 알고자하는 스크립트의 이름
     * @return 해당 스크립트의 버전(String 형태). 없다면 "0000000000" 반환
     */
    public String getScriptVersion(String strScriptName) {
        if (!containsScript(strScriptName)) {
            return "0000000000";
        } else {
            return ((ScriptEntry)scripts.get(strScriptName)).getVersion();
        }
    }

    /**
     * ScriptManager에 등록된 스크립트의 내용을 반환한다.
     * @param strScriptName 내용을 알고자하는 스크립트의 이름
     * @return 해당 스크립트의 내용(String 형태). 없다면 "" 반환
     */
    public String getScriptContents(String strScriptName) {
        if (!containsScript(strScriptName)) {
            return "";
        } else {
            return ((ScriptEntry)scripts.get(strScriptName)).getContents();
        }
    }

    /**
     * ScriptManager로부터 스크립트를 반환한다.<br/>
     * 입력받은 스크립트명은 +로 묶어서 적어도 되며, 반환할 스크립트는 이어붙여서 반환된다.<br/>
     * 스크립트 서버에 정보를 요청할 때는 POST 방식을 사용한다.
     * @param strScriptName 반환될 스크립트의 이름(복수일 경우 +로 묶어서 전달)
     * @return 해당 스크립트의 내용(String 형태). 없다면 에러
     */
    public String getScript(String strScriptName) throws ScriptNotFoundException, SASException {
        return getScript(strScriptName, "POST");
    }

    /**
     * ScriptManager로부터 지정한 모드를 바탕으로 스크립트를 반환한다.<br/>
     * 입력받은 스크립트명은 +로 묶어서 적어도 되며, 반환할 스크립트는 이어붙여서 반환된다.<br/>
     * @param strScriptName 반환될 스크립트의 이름(복수일 경우 +로 묶어서 전달)<br/>
     *                      POST 모드의 경우 반드시 한 개의 스크립트만 전달하여야 한다.
     * @param strMode       반환할 모드( “GET” : 없는 스크립트만 요청 , “POST” : 항상 요청)<br/>
     * @return 해당 스크립트의 내용(String 형태). 없다면 에러
     */
    public String getScript(String strScriptName, String strMode) throws ScriptNotFoundException, ConnectionFailedException, SASException {
        String strResult = "";
        String[] scriptArray = strScriptName.split("\\+");
        String scriptName = "";

        if ("GET".equals(strMode)) {
            for (int i = 0; i < scriptArray.length; i++) {
                if (!containsScript(scriptArray[i])) {
                    if (scriptName.length() == 0) {
                        scriptName = scriptArray[i];
                    } else {
                        scriptName += ("+" + scriptArray[i]);
                    }
                }
            }
        } else if ("POST".equals(strMode)) {
            scriptName = strScriptName;
        } else {
            throw new SASException("", "Invalid mode");
        }

        if (scriptName.length() > 0 && "02".equals(getInterfaceVersion())) {
            // "02" asks for one script a message: a joined name would be cached as a script of its own.
            for (String name : scriptName.split("\\+")) {
                updateScript(name);
            }
        } else if (scriptName.length() > 0) {
            updateScript(scriptName);
        }

        for (int i = 0; i < scriptArray.length; i++) {
            strResult += getScriptContents(scriptArray[i]);
        }

        return strResult;
    }

    /**
     * ScriptManager의 특정 스크립트 갱신을 요청한다.<br/>
     * @param strScriptName 갱신할 스크립트의 이름
     * @return 성공여부
     */
    public boolean updateScript(String strScriptName) throws ScriptNotFoundException, ConnectionFailedException, SASException {
        if (null == strScriptName || strScriptName.length() <= 0) {
            return false;
        }

        try {
            Socket s = null;
            for (int i = 0; i < ports.length; i++) {
                try {
                    s = new Socket();        // Socket 생성
                    s.connect(new InetSocketAddress(host, ports[i]), 10000); // 타임아웃 10초 설정  // 서버에 연결
                } catch (ConnectException e) {
                    s = null;
                } catch (Exception e) {
                    s = null;
                    Logger.err(e.getMessage());
                    e.printStackTrace();
                }
                if (s != null) {
                    break;
                }
            }
            if (s != null && s.isConnected()) {
                s.setSoTimeout(10000);                   // 10초안에 응답이 없으면 읽기 타임아웃.
                OutputStream outStream = null;
                InputStream inStream = null;

                try {
                    outStream = s.getOutputStream();         // 내 OutputStream (Server로 전송하는 곳)
                    inStream = s.getInputStream();           // 내 InputStream (Server에서 받아오는 곳)

                    if ("01".equals(getInterfaceVersion())) {
                        String[] scriptNameList = strScriptName.split("\\+");
                        for (int index = 0; index < scriptNameList.length; index++) {
                            // 명령어 생성(Header) : VesionCode(2)
                            String versionCode = StringByByte.makeString(getMajorVersion(), 1) + StringByByte.makeString(getMinorVersion(), 1);
                            // 명령어 생성(Body) : AppName(20) + DeviceInfo(1) + CurScriptVersion(10) + ScriptName(…)
                            String body = StringByByte.makeString(getAppName(), appNameWidth) + StringByByte.makeString(getDeviceInfo(), deviceInfoWidth) + StringByByte.makeString(getScriptVersion(scriptNameList[index]), scriptVersionWidth) + scriptNameList[index];
                            // 압축
                            byte[] versionCodeBytes = versionCode.getBytes();
                            byte[] bodyBytes = GZip.zip(body.getBytes());
                            byte[] sendBytes = new byte[versionCodeBytes.length + bodyBytes.length];
                            System.arraycopy(versionCodeBytes, 0, sendBytes, 0, versionCodeBytes.length);
                            System.arraycopy(bodyBytes, 0, sendBytes, versionCodeBytes.length, bodyBytes.length);

                            // 전송한다.
                            sendMessage(outStream, lengthFieldWidth, sendBytes);

                            // 리턴값을 받아온다.
                            byte[] recvMessage = receiveMessage(inStream, lengthFieldWidth);
                            if (recvMessage == null) {
                                throw new SASException("", "updateScript error : null");
                            }

                            if (recvMessage.length < versionWidth) {
                                throw new SASException("", "updateScript error : Invalid message [" + new String(recvMessage) + "]");
                            }

                            recvMessage = GZip.unzip(recvMessage, versionWidth, recvMessage.length - versionWidth);

                            if (recvMessage.length < resultCodeWidth) {
                                throw new SASException("", "updateScript error : Invalid message [" + new String(recvMessage) + "]");
                            }

                            String resultCode = new String(recvMessage, 0, resultCodeWidth);
                            if (resultCode.equals("9999")) {
                                throw new ScriptNotFoundException("", "Script is not exist. [" + strScriptName + "]");
                            } else if (resultCode.equals("0000")) {
                                String curVersion = new String(recvMessage, resultCodeWidth, scriptVersionWidth);
                                // 스크립트 최신
                                String contents = new String(recvMessage, resultCodeWidth + scriptVersionWidth, recvMessage.length - (resultCodeWidth + scriptVersionWidth));
                                if (contents.length() == 0) {
                                    // 스크립트가 비어있다. 예외
                                    throw new ScriptNotFoundException("", "Script is empty. [" + strScriptName + "]");
                                }
                                // 스크립트 업데이트
                                addScript(scriptNameList[index], contents, curVersion);
                                // 정상 처리.
                            } else if (resultCode.equals("0001")) {
                                // 버전이 동일. 업데이트를 수행하지 않는다.
                            } else {
                                // 그 외. 에러
                                throw new SASException("", "updateScript error : error code [" + resultCode + "]");
                            }
                        }
                    } else if ("02".equals(getInterfaceVersion())) {
                        // json.simple 객체를 생성한다.
                        JSONObject jsonObject = new JSONObject();

                        // Key-Values 를 입력한다.
                        jsonObject.put(platformKey, SASEnvironment.getString("_SAS_CONFIG_PLATFORM"));
                        jsonObject.put(appNameKey, SASEnvironment.getString("_SAS_CONFIG_APPNAME"));
                        jsonObject.put(scriptNameKey, strScriptName);
                        jsonObject.put(scriptVersionKey, getScriptVersion(strScriptName));

                        byte[] versionBytes = "02".getBytes();
                        byte[] saltBytes = new byte[saltLength];        // Salt 부분
                        SecureRandom sr = new SecureRandom();          // SALT 값 생성
                        sr.nextBytes(saltBytes);

                        byte[] zippedContentsBytes = GZip.zip(jsonObject.toJSONString().getBytes());

                        // 키 생성 : Salt 의 해시값 앞 16 byte
                        MessageDigest md = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
                        md.update(saltBytes);
                        byte[] keyDigestBytes = md.digest();

                        byte[] keyBytes = new byte[16];
                        System.arraycopy(keyDigestBytes, 0, keyBytes, 0, keyBytes.length);
                        // IV 생성 : 키의 Hex 문자열 앞 16자
                        byte[] ivBytes = Bytes.bytesToHexString(keyBytes).substring(0, 16).getBytes();

                        AESCipher aes = new AESCipher(SASAlgorithm.getName("SAS_AL_022"));
                        aes.setKey(keyBytes);
                        aes.setIV(ivBytes);
                        byte[] encryptedContentsBytes = aes.encrypt(zippedContentsBytes);

                        byte[] sendBytes = new byte[versionBytes.length + saltBytes.length + encryptedContentsBytes.length];
                        System.arraycopy(versionBytes, 0, sendBytes, 0, versionBytes.length);
                        System.arraycopy(saltBytes, 0, sendBytes, versionBytes.length, saltBytes.length);
                        System.arraycopy(encryptedContentsBytes, 0, sendBytes, versionBytes.length + saltBytes.length, encryptedContentsBytes.length);

                        // 전송한다.
                        sendMessage(outStream, lengthFieldWidth, sendBytes);

                        byte[] recvBytes = receiveMessage(inStream, lengthFieldWidth);
                        if (recvBytes == null) {
                            throw new SASException("", "updateScript error : null");
                        }
                        if (recvBytes.length <= (versionWidth + saltLength)) {
                            throw new SASException("", "updateScript error : Invalid message [" + Bytes.bytesToHexString(recvBytes) + "]");
                        }

                        byte[] encryptedBytes = new byte[recvBytes.length - versionWidth - saltLength];
                        System.arraycopy(recvBytes, versionWidth + saltLength, encryptedBytes, 0, encryptedBytes.length);

                        String resultStr = "";

                        try {
                            md = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
                            md.update(saltBytes);
                            keyDigestBytes = md.digest();

                            keyBytes = new byte[16];
                            System.arraycopy(keyDigestBytes, 0, keyBytes, 0, keyBytes.length);
                            // IV 생성
                            ivBytes = Bytes.bytesToHexString(keyBytes).substring(0, 16).getBytes();

                            aes = new AESCipher(SASAlgorithm.getName("SAS_AL_022"));
                            aes.setKey(keyBytes);
                            aes.setIV(ivBytes);
                            byte[] decryptedZipBytes = aes.decrypt(encryptedBytes);

                            resultStr = new String(GZip.unzip(decryptedZipBytes));
                        } catch (Exception e) {
                            e.printStackTrace();

                            throw new SASException("", "updateScript error : Invalid message [" + Bytes.bytesToHexString(recvBytes) + "]");
                        }

                        JSONParser parser = new JSONParser();
                        JSONObject result = null;
                        try {
                            result = (JSONObject)parser.parse(resultStr);
                        } catch (Exception e) {
                            result = null;
                        }
                        if( result == null ) {
                            throw new SASException("", "updateScript error : Invalid message [" + resultStr + "]");
                        }
                        String resultCode = (String)result.get(resultCodeKey);
                        String version = (String)result.get(scriptVersionKey);
                        String contents = (String)result.get(scriptKey);

                        if (resultCode.equals("9999")) {    // 존재하지 않는다. 에러요청
                            throw new ScriptNotFoundException("", "Script is not exist. [" + strScriptName + "]");
                        } else if (resultCode.equals("0000")) { // 업데이트를 해야한다.
                            if (contents.length() == 0) {   // 에러요청
                                // 스크립트가 비어있다. 예외
                                throw new ScriptNotFoundException("", "Script is empty. [" + strScriptName + "]");
                            }
                            // 스크립트 업데이트
                            addScript(strScriptName, contents, version);
                        } else if (resultCode.equals("0001")) { // 업데이트를 할 필요가 없다. 정상코드
                        } else {    // 에러요청
                            throw new SASException("", "updateScript error : error code [" + resultCode + "]");
                        }
                    }
                    retryCount = 0;     // 0으로 리셋

                    return true;
                } catch (ScriptNotFoundException scriptNotFoundException) {
                    scriptNotFoundException.printStackTrace();
                    throw scriptNotFoundException;
                } catch (ConnectionFailedException connectionFailedException) {
                    connectionFailedException.printStackTrace();
                    Logger.log("updateScript _CONNECTION_TRY_COUNT : [" + retryCount + "]");
                    // retry logic
                    if (retryCount < 3) {
                        retryCount++;
                        return updateScript(strScriptName);
                    } else {
                        throw connectionFailedException;
                    }
                } catch (SASException sasException) {
                    sasException.printStackTrace();
                    throw sasException;
                } catch (IOException ioException) {
                    Logger.err(ioException.getMessage());
                    ioException.printStackTrace();
                    throw new SASException("", ioException.getMessage());
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // 전송 실패.
                Logger.err("s == null");
                throw new ConnectionFailedException("", "Cannot connect SAS Script Server.");
            }
        } catch (ScriptNotFoundException scriptNotFoundException) {
            scriptNotFoundException.printStackTrace();
            throw scriptNotFoundException;
        } catch (ConnectionFailedException connectionFailedException) {
            connectionFailedException.printStackTrace();
            // 연결 실패는 안쪽 try 밖에서 던져지므로 재시도는 여기서 한다.
            Logger.log("updateScript _CONNECTION_TRY_COUNT : [" + retryCount + "]");
            if (retryCount < 3) {
                retryCount++;
                return updateScript(strScriptName);
            }
            retryCount = 0;     // 다음 요청도 3회까지 재시도하도록 리셋
            throw connectionFailedException;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SASException(e);
        }
    }

    /**
     * ScriptManager의 모든 스크립트에 대해 스크립트 서버와 버전비교를 하여 모두 갱신을 요청한다.
     */
    public void updateAllScripts() throws ScriptNotFoundException, ConnectionFailedException, SASException {
        // 모든 스크립트 이름 가져옴
        String strScriptName = "";

        for (String key : (Set<String>) scripts.keySet()) {
            // "02" asks for one script a message: a joined name would be cached as a script of its own.
            if ("02".equals(getInterfaceVersion())) {
                updateScript(key);
            } else if (strScriptName.length() == 0) {
                strScriptName = key;
            } else {
                strScriptName += ("+" + key);
            }
        }

        // 업데이트 요청
        if (strScriptName.length() > 0) {
            updateScript(strScriptName);
        }
    }

    /**
     * 길이 필드(0으로 채운 10진수 문자열)를 붙여 메시지를 전송한다.
     * @param os 전송할 스트림
     * @param lengthFieldWidth 길이 필드의 자릿수. 0 이하이면 전송하지 않는다.
     * @param message 전송할 메시지
     * @throws IOException
     */
    private static void sendMessage(OutputStream os, int lengthFieldWidth, byte[] message)  throws IOException {
        if (lengthFieldWidth <= 0) {
            return;
        }

        // send the length
        os.write(String.format("%0" + Integer.toString(lengthFieldWidth) + "d", message.length).getBytes());
        os.write(message);

        // flush the stream
        os.flush();
    }

    /**
     * 길이 필드를 읽은 뒤 그 길이만큼 메시지를 수신한다.
     * @param is 수신할 스트림
     * @param lengthFieldWidth 길이 필드의 자릿수
     * @return 수신한 메시지. 읽기 중 IOException 이 나면 null
     * @throws IOException
     * @throws SocketTimeoutException
     * @throws SASException 길이 필드가 숫자가 아니거나 수신 크기가 모자랄 경우
     */
    private static byte[] receiveMessage(InputStream is, int lengthFieldWidth) throws IOException,
    SocketTimeoutException, SASException {
        byte[] lengthFieldBytes = readFully(is, lengthFieldWidth);

        if (lengthFieldBytes == null) {
            return null;
        }

        // LengthField is just a stringified integer.
        int expectedLength = 0;
        try {
            expectedLength = Integer.parseInt(new String(lengthFieldBytes));
        } catch(NumberFormatException numberFormatException) {
            throw new SASException("recv error : LengthField [" + new String(lengthFieldBytes) + "]");
        }

        return readFully(is, expectedLength);
    }

    /**
     * 지정한 길이만큼 스트림에서 읽는다.
     * @param is 수신할 스트림
     * @param expectedLength 읽을 길이
     * @return 읽은 데이터. 읽기 중 IOException 이 나면 null
     * @throws IOException
     * @throws SocketTimeoutException
     * @throws SASException 스트림이 끝나 길이만큼 읽지 못한 경우
     */
    private static byte[] readFully(InputStream is, int expectedLength) throws IOException,
    SocketTimeoutException, SASException {
        byte[] result = new byte[expectedLength];
        int index = 0;

        try {
            while (index < expectedLength) {
                int bytesRead = is.read(result, index, expectedLength - index);
                if (bytesRead == -1) {
                    break;
                }
                index += bytesRead;
            }
        } catch(IOException ioException) {
            ioException.printStackTrace();
            return null;
        }

        if (index < expectedLength) {
            // EOF reached before reading enough bytes
            throw new SASException("recv error : Size");
        }

        return result;
    }
}
