package kr.co.solledor.sasapi.crypt;

/**
 * Encrypts a run's Output.Result; the library's caller hands one to SASManager.setResultCrypt.
 */
public interface SASCryptInterface {

	String encrypt(String plain);
}
