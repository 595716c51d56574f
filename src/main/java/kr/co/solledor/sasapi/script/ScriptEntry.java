package kr.co.solledor.sasapi.script;

/**
 * 스크립트 매니저에서 스크립트를 관리하기 위한 내부 클래스
 */
final class ScriptEntry {
    // 스크립트의 실제 내용
    private String contents = "";
    // 스크립트의 버전
    private String version = "";

    public ScriptEntry(String contents, String version) {
        this.contents = contents;
        this.version = version;
    }
    
    public final String getContents() {
        return contents;
    }

    public final String getVersion() {
        return version;
    }
}
