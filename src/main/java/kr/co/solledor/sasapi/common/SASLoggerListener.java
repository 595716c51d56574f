/*
 * Callback for script console lines, used by Console in logger mode.
 */
package kr.co.solledor.sasapi.common;

public interface SASLoggerListener {
	/**
	 * Receives text like "console.log : [message]", unless debug mode prints instead.
	 */
	public void onSASLogger(String log);
}
