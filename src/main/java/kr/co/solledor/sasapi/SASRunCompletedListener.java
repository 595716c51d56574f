/*
 * Declares a single callback that receives an integer id and a result string.
 */
package kr.co.solledor.sasapi;

public interface SASRunCompletedListener {
	public void onSASRunCompleted(int id, String result);
}
