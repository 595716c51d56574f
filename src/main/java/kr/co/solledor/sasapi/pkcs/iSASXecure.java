package kr.co.solledor.sasapi.pkcs;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kr.co.solledor.sasapi.cert.CertImplements;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.parser.ParseException;

/**
 * Xecure API 인터페이스 정의
 **/
public class iSASXecure {
	public String errorMsg = "";
	public String certRDN = "";
	private CertImplements certImpl = null;
	private SasSession session = new SasSession();

	/**
	 * CertImplements Instance 생성
	 **/
	public iSASXecure() {
		initInstance();
	}

	/**
	 * CertImplements Instance가 없으면 생성
	 **/
	public void initInstance() {
		if (certImpl == null) {
			certImpl = new CertImplements();
		}
	}

	/**
	 * 사용자 시리얼 번호를 반환한다.
	 * 
	 * @return 사용자 시리얼 번호
	 * 
	 **/
	public String getSerial() {
		return certImpl.getSerial();
	}

	/**
	 * 인증서를 찾고, 찾은 경우 인증서의 DN(SUBJECT) 정보를 certRDN에 저장한다.
	 * 
	 * @param certInfo
	 *            [String] 인증서 정보
	 * @return 인증서를 찾았는지 여부
	 **/
	public boolean findCert(String certInfo) throws ParseException, UnsupportedEncodingException {
		boolean flag = certImpl.findCert(certInfo);
		if (flag)
			certRDN = certImpl.certRDN();
		return flag;
	}

	public boolean verifyPassword(String ePWBase64) {
		boolean flag = certImpl.verifyPassword(ePWBase64);
		if (flag && StringUtil.isNull(certRDN))
			certRDN = certImpl.certRDN();
		return flag;
	}

	/**
	 * 공동인증서 인스턴스 정보를 반환한다.
	 *
	 * @return 인증서 정보(DN)
	 */
	public String getCertRDN() {
		return certRDN;
	}

	/**
	 * 파라메터 원문에 대해 SignedData를 생성한다.
	 * 
	 * @param strPlain
	 *            [String] 서명 원문
	 * @param ePWBase64
	 *            [String] 암호화되어 Base64 인코딩된 인증서 비밀번호
	 * @param opt
	 *            [String] 옵션
	 * 
	 * @return SignedData
	 **/
	public String signDataCMS(String strPlain, String ePWBase64, String opt) {
		return certImpl.signDataCMS(strPlain, ePWBase64, opt);
	}

	/**
	 * 파라메터 원문에 대해 vid를 포함한 SignedData를 생성한다.
	 * 
	 * @param strPlain_un_encode
	 *            [String] 서명 원문
	 * @param vid
	 *            [String] vid
	 * @param ePWBase64
	 *            [String] 암호화되어 Base64 인코딩된 인증서 비밀번호
	 * @param opt
	 *            [String] 옵션
	 * 
	 * @return SignedData
	 **/
	public String signDataWithVID(String strPlain_un_encode, String vid, String ePWBase64, String opt) {
		return certImpl.signDataWithVID(strPlain_un_encode, vid, ePWBase64, opt);
	}

	/**
	 * 개인정보 암호화에 사용될 IdNum 을 설정.
	 * 
	 * @param idnum
	 *            [String] 외부 IdNum
	 **/
	public void setIDNum(String idnum) {
		certImpl.setIDNum(idnum);
	}

	/**
	 * 입력한 데이터를 공개키 암호화 후 envelop 로 반환하며, 개인정보 암호화용 idnum도 생성한다.
	 * idnum을 사용하기 위해서는 setIDNum을 먼저 실행 해야한다.
	 * 
	 * @param param
	 *            [Object...] 문자열 목록으로 변환되어 전달되는 인자
	 * 
	 * @return 처리 결과 코드
	 **/
	public int envelopIdNum(Object... param) {
		int result = 0;
		List<String> t_param = StringUtil.objectParamCast(param);
		result = certImpl.envelopIdNum((String[]) t_param.toArray(new String[t_param.size()]));
		return result;
	}

	/**
	 * 입력한 데이터를 공개키 암호화 후 envelop로 반환하며, 개인정보 암호화용 vidnum도 생성한다.
	 * 
	 * @param param
	 *            [Object...] 문자열 목록으로 변환되어 전달되는 인자
	 * 
	 * @return 처리 결과 코드
	 **/
	public int envelopVIDNum(Object... param) {
		int result = 0;
		List<String> t_param = StringUtil.objectParamCast(param);
		result = certImpl.envelopVIDNum((String[]) t_param.toArray(new String[t_param.size()]));
		return result;
	}

	/**
	 * envelopIdNum을 실행한 결과값을 반환합니다.
	 * 
	 * @return envelop 결과 정보
	 **/
	public String getVIDInfo() {
		return certImpl.getVIDInfo();
	}

	/**
	 * blockEnc(address, platformCoding, data, method)
	 * blockEnc(address, platformCoding, data, method, urlInfo)
	 * 
	 * @param param
	 *            [Object...]
	 * 0-plain [String] 세션 연결 주소 (host:port[:port...]), GET일 때 사용
	 * 1-platformCoding [String] 플랫폼 인코딩 (사용 안 함)
	 * 2-flag [String] 암호화 대상 데이터
	 * 3-protocol [String] GET, POST
	 * 4-urlInfo [String] 사용 안 함
	 * 
	 * @return outbWriteBuffer를 되돌려줌.
	 **/
	public String blockEnc(Object... param) {
		List<String> t_param = StringUtil.objectParamCast(param);

		String plain = t_param.get(0);
		String platformCoding = t_param.get(1); // Not Used
		String flag = t_param.get(2);
		String protocol = t_param.get(3);
		if (t_param.size() == 5) {
			String urlInfo = t_param.get(4);
		}

		return processBlock(plain, flag, protocol);
	}

	/**
	 * blockDec(strData, platformCoding)
	 * blockDec(strData, platformCoding, strCharacterSet)
	 * 
	 * @param param
	 *            [Object...] 0-strData [String] (로그에만 사용), 1-platformCoding [String] 복호화 대상 문자열,
	 *            2-strCharacterSet [String] 캐릭터 셋, 없으면 UTF-8
	 * 
	 * @return 복호화 된 데이터값
	 **/
	public String blockDec(Object... param) {
		String ret = "";
		List<String> t_param = StringUtil.objectParamCast(param);

		String strData = t_param.get(0);
		String platformCoding = t_param.get(1);
		String strCharacterSet = "UTF-8";
		if (t_param.size() == 3) {
			strCharacterSet = t_param.get(2);
		}

		// debug
		Logger.log("blockDec(" + strData + ", " + platformCoding + ", " + strCharacterSet + ")");

		ret = session.decrypt(platformCoding, strCharacterSet);
		return ret;
	}

	private String processBlock(String data, String flag, String protocol) {
		String outbWriteBuffer = "";
		char[] in = flag.toCharArray();
		try {
			if (("GET".compareToIgnoreCase(protocol)) == 0) {
				// 세션 수립
				outbWriteBuffer = session.handshake(data);

				// encrypt
				if (in != null && in.length > 0) {
					outbWriteBuffer += ";" + session.encrypt(in);
				}
			}
			else if (("POST".compareToIgnoreCase(protocol)) == 0) {
				if (in != null && in.length > 0) {
					outbWriteBuffer = session.encrypt(in);
				}
			}
			Logger.log("blockEnc [" + outbWriteBuffer + "]");
			return outbWriteBuffer;
		} finally {
			StringUtil.clearChar(in);
		}
	}
}
