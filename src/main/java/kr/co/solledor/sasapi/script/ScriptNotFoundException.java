/*
 * Signals that the script server answered result code 9999 for a requested script, or sent it with
 * empty contents; ScriptManager rethrows it at once, without the connection retry.
 */
package kr.co.solledor.sasapi.script;

import kr.co.solledor.sasapi.common.SASException;

public class ScriptNotFoundException extends SASException {
    public ScriptNotFoundException(String strErrorMsg) {
        super(strErrorMsg);
    }
    public ScriptNotFoundException(Throwable e) {
        super(e);
    }
    public ScriptNotFoundException(String strErrorCode, String strErrorMsg) {
        super(strErrorCode, strErrorMsg);
    }
    public ScriptNotFoundException(String strErrorCode, Throwable e) {
        super(strErrorCode, e);
    }
    /**
     * Each constructor only forwards its arguments to SASException.
     */
    public ScriptNotFoundException(String strErrorCode, String strErrorMsg, Throwable e) {
        super(strErrorCode, strErrorMsg, e);
    }
}
