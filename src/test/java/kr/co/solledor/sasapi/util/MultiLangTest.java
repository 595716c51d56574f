/*
 * Checks MultiLang's error-message lookup. Each listed code has a message in KOR, ENG and JPN, and
 * an unknown code gives null. The language argument falls back to the Korean text.
 */
package kr.co.solledor.sasapi.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiLangTest {
	static final String[] CODES = { "00000000", "80000001", "80000002", "8000F102", "8000F103", "8000F104", "8000F105",
			"8000F106", "80001000", "80001001", "80001002", "80001003", "80001004", "80001005", "80001006", "80001007",
			"80001008", "80001009", "80001010", "80001011", "80004000", "80004040", "80004041", "80004100" };

	@Test
	public void codesLanguagesAndFallback() {
		for (String lang : new String[] { "KOR", "ENG", "JPN" })
			for (String code : CODES)
				assertNotNull(lang + " " + code, MultiLang.getErrorMessage(code, lang));
		// The success code maps to an empty string rather than null.
		assertEquals("", MultiLang.getErrorMessage("00000000", "ENG"));
		assertNull(MultiLang.getErrorMessage("80009999", "KOR"));

		String kor = MultiLang.getErrorMessage("80000001", "KOR");
		assertEquals("요청전문(JSON)형식이 잘못되었습니다.", kor);
		// The one-argument form, a null or empty language and an unsupported one such as CHN all
		// give the Korean text.
		assertEquals(kor, MultiLang.getErrorMessage("80000001"));
		assertEquals(kor, MultiLang.getErrorMessage("80000001", null));
		assertEquals(kor, MultiLang.getErrorMessage("80000001", ""));
		assertEquals(kor, MultiLang.getErrorMessage("80000001", "CHN"));
		// Language codes match regardless of case.
		assertEquals("Requested invalid message format(JSON).", MultiLang.getErrorMessage("80000001", "eng"));
		assertEquals("リクエストされたJSONフォーマットに誤りがあります。", MultiLang.getErrorMessage("80000001", "Jpn"));
		// 8000F104 has its own English text, unlike 8000F102 below.
		assertEquals("You have failed to load the module.", MultiLang.getErrorMessage("8000F104", "ENG"));
		// codes past the first five carry the Korean text in every language
		assertEquals(MultiLang.getErrorMessage("8000F102", "KOR"), MultiLang.getErrorMessage("8000F102", "ENG"));
		assertEquals("사용자에 의해 취소되었습니다.", MultiLang.getErrorMessage("8000F102", "JPN"));
	}
}
