package kr.co.solledor.sasapi.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.solledor.sasapi.crypt.customcipher.SASAlgorithm;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.StringUtil;

public class SASSecurData {
    private static byte[] secureKey = null; 
    private static byte[] secureIv = null; 
    private String securPrefix = "|SASSecurData|"; 
    private static final byte[] xorMask = {
     'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'M', 'A', 'S', 'K'
    }; 

/**
 * 암호화 default key 값을 설정한다.
 * @param key 설정하고자 하는 key값
 */
    public static void setSecureKey(String key) {
        try {
            secureKey = new byte[16];
            secureIv = new byte[16];
            MessageDigest keyDigest = MessageDigest.getInstance(SASAlgorithm.getName("SAS_AL_005"));
			keyDigest.update(key.getBytes(), 0,
					key.getBytes().length);
            byte[] keyTemp = keyDigest.digest();
            keyDigest.update(keyTemp, 0, keyTemp.length);
            keyTemp = keyDigest.digest();
            keyDigest.update(keyTemp, 0, keyTemp.length);
            keyTemp = keyDigest.digest();
            System.arraycopy(keyTemp, 0, secureKey, 0, 16);
            System.arraycopy(keyTemp, 16, secureIv, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


/**
 * 입력받은 문자열을 SEED 암호화 알고리즘을 사용하여 암호화 하고 {@link SASSecurData} 형식의 문자열로 리턴한다.
 * @param code 암호화 하고자하는 plain 데이터  
 * @return 암호화된 "|SASSecurData|xxxxx..." 문자열
 */
    public String sasEncSecureData(byte[] code) {
        if (StringUtil.isNull(secureKey) || StringUtil.isNull(secureIv))
            return null;
        if (code == null || code.length == 0)
            return null;
        try {
            byte[] maskedCode = xorWithMask(code, xorMask);
            byte[] encSecureText = KISA_SEED_CBC.SEED_CBC_Encrypt(secureKey, secureIv, maskedCode, 0, code.length);
            return (securPrefix + Bytes.bytesToHexString(encSecureText));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            StringUtil.clearByte(code);
        }
    }


/**
 * 입력받은 문자열을 SEED 암호화 알고리즘을 사용하여 암호화 하고 {@link SASSecurData} 형식의 문자열로 리턴한다.
 * @param charArCode 암호화 하고자하는 plain 데이터  
 * @return 암호화된 "|SASSecurData|xxxxx..." 문자열
 */
    public String sasEncSecureData(char[] charArCode) {
        if (StringUtil.isNull(secureKey) || StringUtil.isNull(secureIv))
            return null;
        if (charArCode == null || charArCode.length == 0)
            return null;
        byte[] code = null;
        try {
            code = StringUtil.charToByte(charArCode);
            code = xorWithMask(code, xorMask);
            byte[] encSecureText = KISA_SEED_CBC.SEED_CBC_Encrypt(secureKey, secureIv, code, 0, code.length);
            return (securPrefix + Bytes.bytesToHexString(encSecureText));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            StringUtil.clearByte(code);
            StringUtil.clearChar(charArCode);
        }
    }

/**
 * {@link #sasEncSecureData(char[])} 에 의해 암호화된 {@link SASSecurData} 형식의 문자열을 복호화 하여 plain 문자열으로 리턴한다.
 * {@link #sasDecSecureData(String)} 는 {@link SASSecurData} 형식이 아닌 입력 문자열에 대한 처리가 include 되어 있다.
 * @param encryptedstr "|SASSecurData|xxxxx..." 암호화된 문자열 
 * @return 복호화된 plain char 데이터
 */
    public char[] sasDecSecureData(String encryptedstr) {
        byte[] decSecureText = null;
        try {
            int start = encryptedstr.indexOf(securPrefix);
            if (start == -1) return encryptedstr.toCharArray(); 
            decSecureText = decryptSegment(encryptedstr, start);
            decSecureText = xorWithMask(decSecureText, xorMask);
            if (decSecureText.length == 0)  return null;
            char[] charArgs = new char[decSecureText.length];
            for (int i=0; i<decSecureText.length; i++) {
                charArgs[i] = (char)(0xff & decSecureText[i]);
            }
            return charArgs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            StringUtil.clearByte(decSecureText);
        }
    }

    private byte[] decryptSegment(String encryptedstr, int start) {
        byte[] retvalue = null;
        byte[] head =null;
        byte[] joined = null;
        try {
            if (StringUtil.isNull(secureKey) || StringUtil.isNull(secureIv))
                return null;
			if (start != 0) {
				head = encryptedstr.substring(0, start).getBytes();
				encryptedstr = encryptedstr.substring(start);
			}
            String secureEnc = encryptedstr.substring(securPrefix.length());
            if (secureEnc.length() == 0) return null;
            byte[] secureData = Bytes.hexStringToBytes(secureEnc);
            byte[] decSecureText = KISA_SEED_CBC.SEED_CBC_Decrypt(secureKey, secureIv, secureData, 0, secureData.length);
            if (decSecureText == null || decSecureText.length == 0)
                return null;
            if (head != null &&  head.length>0) {
            	joined = new byte[head.length+decSecureText.length];
            	System.arraycopy(head, 0, joined, 0, head.length);
            	System.arraycopy(xorWithMask(decSecureText, xorMask), 0, joined, head.length, decSecureText.length);
            		retvalue = xorWithMask(joined, xorMask); // the callers unmask head + text as one
            } else {
            	retvalue = decSecureText;
            }
            return retvalue;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally{
            StringUtil.clearByte(head);
            StringUtil.clearByte(joined);
        }
    }


    
/**
 * 전송 받은 문자열을 복호화 한 후 지정한 offset 만큼 이동한 index 에서 지정된 길이만큼의 데이터를 추출하고, 
 * 추출된 문자열 데이터를 다시 암호화하여 {@link SASSecurData} 형태로 리턴한다.  
 * 평문 문자열인 경우 지정된 범위의 평문을 그대로 리턴한다.
 * @param securstr original String(|SASSecurData|ABCDABCD...)
 * @param offset offset 
 * @param len 추출하고자 하는 길이 
 * @return 지정된 offset 위치에서 지정된 길이만큼의 평문字串을 추출하여 다시 암호화된 문자열 (|SASSecurData|BBBBB..ABCDABCD...) 을 반환
 */
    public String getSecurDataWithRange(String securstr, int offset, int len) {
        byte[] bTailData = null;
        byte[] bNewEnc = null;
        try {
            if (StringUtil.isNull(securstr)) return null;
            int start = securstr.indexOf(securPrefix);
            if (start >= 0) {
                bTailData = decryptSegment(securstr, start);
                bTailData = xorWithMask(bTailData, xorMask);
            } else {
                bTailData = securstr.getBytes();
                if (bTailData != null && bTailData.length > 0) 
                    return new String(bTailData, offset, Math.min(len, bTailData.length - offset)); 
            }
            if (bTailData == null || bTailData.length == 0) return null;
            if ((offset > bTailData.length) || (offset < 0))
                return null;
            if (offset + len > bTailData.length)
                len = bTailData.length - offset;
            bNewEnc = new byte[len];
            System.arraycopy(bTailData, offset, bNewEnc, 0, len);
            return sasEncSecureData(bNewEnc);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            StringUtil.clearByte(bTailData);
            StringUtil.clearByte(bNewEnc);
        }
    }

/**
 * 전송 받은 문자열이 {@link SASSecurData} 형식의 암호화된 문자열 인지 	확인한다.
 * @param secur 전송받은 문자열
 * @return {@link SASSecurData} 암호화된 문자열 형식이면 true, 아니면 false
 */
    public boolean isSecurData(String secur) {
        if (StringUtil.isNull(secur)) return false;
        int start = secur.indexOf(securPrefix);
        if (start == -1){
        	return false;
        } else{
        	return true;
        }
        
    }

/**
 * 전송받은 문자열이 {@link SASSecurData} 형식의 암호화된 문자열 임을 확인하고, 암호화 된 문자열이라면 복호화 한다.
 * 복호화된 문자열(평문)에서 지정된 위치 index 의 char 한 개만 취하여 String type 으로 리턴한다.
 * 지정된 위치에 정상적인 문자가 없다면 "0" 리턴한다. 
 * @param secur "|SASSecurData|xxxxx..." Secured 암호화된 문자열
 * @param idx index
 * @return 평문字串의 지정된 index 위치에 있는 char 한 개 
 */
    public String charAt(String secur, int idx) {
        byte[] decSecureText = null;
        if (StringUtil.isNull(secur)) return "0";
        try {
            int start = secur.indexOf(securPrefix);
            char trgChar = 0;
            if (start >= 0) {
                if (StringUtil.isNull(secur)) return "0";
                decSecureText = decryptSegment(secur, start);
                decSecureText = xorWithMask(decSecureText, xorMask);
                if (decSecureText.length == 0) return "0";
                if ((idx >= decSecureText.length) || (idx < 0))
                    return "0"; 
                trgChar = (char)(0xff & decSecureText[idx]);
            } else {
                if (idx >= secur.length()) return "0";
                trgChar = secur.charAt(idx);
            }
            return String.valueOf(trgChar);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";

        } finally{
            StringUtil.clearByte(decSecureText);
        }
    }


/**
 * 전송 받은 문자열은 평문인 경우에도 empty 하지만 않으면 무조건 리턴하게 하기 위해서 사용한다.
 * @param secur "|SASSecurData|xxxxx..." Secured 암호화된 문자열 or plain 문자열
 * @return 평문 문자열 
 */
    public String getPlainText(String secur) {
        byte[] decSecureText = null;
        if (StringUtil.isNull(secur)) return null;
        try {
            int start = secur.indexOf(securPrefix);
            if (start >= 0) {
                decSecureText = decryptSegment(secur, start);
                decSecureText = xorWithMask(decSecureText, xorMask);
            } else {
            	return secur; 
            }
            if (decSecureText == null || decSecureText.length == 0) return null;
            return new String(decSecureText, 0, decSecureText.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            StringUtil.clearByte(decSecureText);
        }
    }

/**
 * 평문에서 지정 offset index 부터 지정 길이만큼 String type 으로 취한다.
 * {@link SASSecurData} 형식의 암호화 문자열또한 평문에서 처리하기 위해서 복호화후 처리. 이미 평문이면 그대로 처리함.  
 * @param text 암호화 or 평문字串 
 * @param offset 全文에서 시작 index
 * @param len 시작 index 부터 몇 글짜를 취할 것 인지
 * @return 지정된 부분 평문字串
 */
    public String getPlainTextWithRange(String text, int offset, int len) {
        if (StringUtil.isNull(text)) return null;
        byte[] decText = null;
        try {
            int start = text.indexOf(securPrefix);
            if (start >= 0) {
                decText = decryptSegment(text, start);
                decText = xorWithMask(decText, xorMask);
            } else {
                decText = text.getBytes();
            }
            if (decText == null || decText.length == 0) return null;
            if ((offset > decText.length) || (offset < 0))
                return null;
            if (offset + len > decText.length)
                len = decText.length - offset; 
            return new String(decText, offset, len);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            StringUtil.clearByte(decText);
        }
    }

/**
 * 전송 받은 문자열이 평문일 경우와 암호화 문자열인 경우 처리하여 평문에서만 길이를 리턴한다.  
 * @param text 전송받은 문자열
 * @return 평문 문자열의 길이
 */
    public int getLength(String text) {
        if (StringUtil.isNull(text)) return 0;
        byte[] decText = null;
        try {
            int start = text.indexOf(securPrefix);
            if (start >= 0) {
                decText = decryptSegment(text, start);
                decText = xorWithMask(decText, xorMask);
                return decText.length;
            }
            return text.length();
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally{
            StringUtil.clearByte(decText);
        }
    }

/**
 * 전송받은 문자열의 평문을 Base64로 Encording 한다.
 * 평문 문자열인 경우 그대로 리턴한다.
 * @param text 암호화된 문자열
 * @return Base64 인코딩된 문자열
 */
    public String getPlainTextToBase64(String text) {
        if (StringUtil.isNull(text)) return null;
        byte[] decText = null;
        try {
            int start = text.indexOf(securPrefix);
            if (start >= 0) {
                decText = decryptSegment(text, start);
                decText = xorWithMask(decText, xorMask);
            } else {
            	return text; 
            }
            if (decText == null || decText.length == 0) return null;
            return new String(Base64.encode(decText));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            StringUtil.clearByte(decText);
        }
    }


    // after the first pass the mask index restarts at 1, not 0
    private static byte[] xorWithMask(byte[] baInput, byte[] baMask) {
        int iLen = baInput.length;
        int iKeyLen = baMask.length;
        byte[] baRes = new byte[iLen];

        int n=0;
        for (int i=0; i<iLen; i++) {
            baRes[i] = (byte)(baInput[i] ^ baMask[n]);
            if (n >= iKeyLen-1) {
                n = 0;
            }
            n++;
        }
        return baRes;
    }
}
