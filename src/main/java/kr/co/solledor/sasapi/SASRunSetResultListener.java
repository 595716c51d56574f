/*
 * Declares a single callback that receives an integer id and a result string; the script engines
 * expose a listener of this type to scripts under this name.
 */
package kr.co.solledor.sasapi;

public interface SASRunSetResultListener {
	public void onSASRunSetResult(int id, String result);
}
