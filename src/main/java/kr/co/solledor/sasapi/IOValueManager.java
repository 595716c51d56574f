package kr.co.solledor.sasapi;

import kr.co.solledor.sasapi.common.SASException;

/**
 * Process-wide singleton; its only state is the instance itself.
 */
public class IOValueManager
{
    // singletone 구조, 자기 자신에 대한 인스턴스 객체
    private static volatile IOValueManager instance = null;

    // 객체 생성여부 초기화 method
    public static synchronized void initInstance() throws SASException
    {
        if (instance == null)
        {
            instance = new IOValueManager();
        }
    }

    // 타 객체에서의 인스턴스 생성 방지를 위한 기본 생성자(Constructor)
    private IOValueManager()
    {

    }

    /**
     * 생성이 완료된 IOValueManager의 객체를 반환한다
     * 
     * @return : instance -> IOValueManager의 static 객체 반환
     * @throws SASException 발생가능한 예외관련 코드 없음
     */
    public static IOValueManager getInstance() throws SASException
    {
        // Double-checked creation relies on instance being volatile. initInstance takes the same
        // class lock and checks for null again.
        if (instance == null)
        {
            synchronized (IOValueManager.class)
            {
                initInstance();
            }
        }
        return instance;
    }

    /**
     * 값 인코딩 함수
     * 
     * @param strInput : 입력 문자열
     * 
     * @return : strResult -> 빈문자열이 리턴된다.
     */
    public String encodeValue(String strInput)
    {
        // strInput is never read, so any value, including null, is accepted.
        String strResult = "";

        return strResult;
    }

    /**
     * 값 디코딩 함수
     * 
     * @param strInput : 입력 문자열
     * 
     * @return : strResult -> 빈문자열이 리턴된다.
     */
    public String decodeValue(String strInput)
    {
        String strResult = "";

        return strResult;
    }

}
