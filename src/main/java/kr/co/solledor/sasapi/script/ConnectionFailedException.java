/*
 * Signals that ScriptManager.updateScript could not connect to any configured script-server port;
 * updateScript catches it and calls itself again up to three times before passing it on.
 */
package kr.co.solledor.sasapi.script;

import kr.co.solledor.sasapi.common.SASException;

public class ConnectionFailedException extends SASException {
    public ConnectionFailedException(String strErrorMsg) {
        super(strErrorMsg);
    }
    public ConnectionFailedException(Throwable e) {
        super(e);
    }
    public ConnectionFailedException(String strErrorCode, String strErrorMsg) {
        super(strErrorCode, strErrorMsg);
    }
    public ConnectionFailedException(String strErrorCode, Throwable e) {
        super(strErrorCode, e);
    }
    /**
     * Each constructor only forwards its arguments to the matching SASException constructor.
     */
    public ConnectionFailedException(String strErrorCode, String strErrorMsg, Throwable e) {
        super(strErrorCode, strErrorMsg, e);
    }
}
