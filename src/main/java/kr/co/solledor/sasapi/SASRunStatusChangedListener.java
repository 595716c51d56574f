/*
 * Declares a single callback that receives an integer id and an integer status; the script engines
 * expose a listener of this type to scripts under this name.
 */
package kr.co.solledor.sasapi;

public interface SASRunStatusChangedListener {
	public void onSASRunStatusChanged(int id, int status);
}
