/*
 * Maps error codes to user-facing messages in KOR, ENG and JPN, held in one static JSON object
 * keyed first by language and then by code. getErrorMessage builds that object on first use when
 * it is null or empty, so callers need not construct an instance first. Five codes get a text per
 * language; the rest share one text across every language table.
 */
package kr.co.solledor.sasapi.util;

import org.json.simple.JSONObject;

public class MultiLang {

	/**
	 * Language code mapped to a JSONObject of error code to message; null until a MultiLang is
	 * constructed.
	 */
	private static JSONObject messages = null;
	/**
	 * Used when no language is given or the given one has no table.
	 */
	private static String defaultLang = "KOR";
	/**
	 * Each entry gets its own table; one without a matching branch below would still receive the
	 * shared entries.
	 */
	private static String[] languages = new String[] {"KOR", "ENG", "JPN"};
	
	public MultiLang() {
		// Replaces any existing map, so each construction rebuilds every table from scratch.
		messages = new JSONObject();
		
		for(int langPos = 0 ; langPos < languages.length ; langPos++) {
			JSONObject message = new JSONObject();
			// Registered before it is filled; the map keeps this reference, so the later puts are
			// visible through messages.
			messages.put(languages[langPos], message);
			
			if("KOR".equals(languages[langPos])){
				message.put("80000001", "요청전문(JSON)형식이 잘못되었습니다.");
				message.put("80000002", "SASManager Context를 세팅 하지 않았습니다.");
				message.put("8000F103", "해당 모듈이 존재하지 않습니다. 해당 거래의 지원여부를 확인하여 주십시오.");
				message.put("8000F104", "해당 모듈을 실행하는데 실패하였습니다.");
				message.put("80001000", "서비스에 연결할 수 없습니다. 인터넷 연결을 확인하고 다시 시도해주십시오.");
				
			}else if("ENG".equals(languages[langPos])){
				message.put("80000001", "Requested invalid message format(JSON).");
				message.put("80000002", "SAS Manager Context has not been setup.");
				message.put("8000F103", "The module does not exist. Please check whether or not the transaction is supported.");
				message.put("8000F104", "You have failed to load the module.");
				message.put("80001000", "You cannot connect to the service. Please check your internet connection and try again.");
				
			}else if("JPN".equals(languages[langPos])){
				message.put("80000001", "リクエストされたJSONフォーマットに誤りがあります。");
				message.put("80000002", "SAS Manager Context がセッティングされていません。");
				message.put("8000F103", "当該モジュールが存在しません。 当該モジュールがサービス提供されているかを確認してください。");
				message.put("8000F104", "当該モジュールに実行に失敗しました。");
				message.put("80001000", "サービスに接続できません。インターネットの接続設定を確認し、再度お試し下さい。");
				
			}
			// Maps to an empty string, so this code yields "" rather than null in every language.
			message.put("00000000", "");
			
			// From here on the same text goes into every language table, so ENG and JPN lookups of
			// these codes return it unchanged.
			message.put("80001001", "JOB(업무구분)이 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001002", "유효한 JOB(업무 구분)이 아닙니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001003", "Token(사용자 구분 키)이 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001004", "Data(인증정보 데이터)가 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001005", "random-bytes가 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001006", "조회할 데이터가 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001007", "데이터 저장 중 오류가 발생하였습니다. 다시 요청하여 주십시오.  ");
			message.put("80001008", "저장된 데이터의 조회가 실패하였습니다. 다시 요청하여 주십시오.");
			message.put("80001009", "데이터 삭제를 실패하였습니다. 다시 요청하여 주십시오.");
			message.put("80001010", "삭제할 데이터가 존재하지 않습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("80001011", "Proxy 설정 중 오류가 발생하였습니다. 확인 후 다시 요청하여 주십시오.");
			message.put("8000F102", "사용자에 의해 취소되었습니다.");
			message.put("8000F105", "해당 모듈을 실행하는데 실패하였습니다.");
			message.put("8000F106", "해당 모듈을 실행하는데 실패하였습니다.");
			
			message.put("80004000", "인증서명 또는 USB Pin 번호 미입력입니다. 확인 후 다시 거래하십시오.");
			message.put("80004040", "인증서 비밀번호 미입력입니다. 확인 후 다시 거래하십시오.");
			message.put("80004100", "인증서를 찾을 수 없습니다. 확인 후 다시 거래하십시오.");
			message.put("80004041", "잘못된 인증서 비밀번호입니다. 확인 후 다시 거래하십시오.");
		}
	}
	
	public static String getErrorMessage(String errorCode){
		// Passes KOR, which the two-argument overload then checks like any other language.
		return getErrorMessage(errorCode, defaultLang);
	}
	
	/**
	 * A lang that StringUtil.isNull rejects falls back to KOR. Others are upper-cased, so "eng"
	 * finds ENG, and one that is not registered falls back to KOR too. An unregistered errorCode
	 * returns null.
	 */
	public static String getErrorMessage(String errorCode, String lang){
		if(StringUtil.isNull(lang)) {
			lang = defaultLang;
		}else{
			lang = lang.toUpperCase();
		}
		// The constructor writes the static field, so the created instance itself is not kept.
		if(messages == null || messages.isEmpty())	new MultiLang();
		if(!messages.containsKey(lang)) lang = defaultLang;
		
		return (String) ((JSONObject)messages.get(lang)).get(errorCode);
	}
}
