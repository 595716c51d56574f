/*
 * Holds an encoded encrypted private key and the fields taken from it: OID, salt, iteration count,
 * IV and encrypted data. parse hands the bytes to EncryptedPrivateKeyParser, which walks the DER
 * elements in order and calls setOID, setInt and setOctets as it meets them, so the setters depend
 * on that order. reParse first trims the encoding with selectByte, then parses the result. Fields
 * are not cleared between parses, and most setters keep the first value written.
 */
package kr.co.solledor.sasapi.pkcs;

import java.io.IOException;

public class EncryptedPrivateKeyInfo {
	private byte[] encoded = null;
	
	private String oid = "";
	private byte[] salt = null;
	private int iterationCount = 0;
	private byte[] iv = null;
	private byte[] data = null;


	public EncryptedPrivateKeyInfo(byte[] encoded) {
		this.encoded = encoded;
	}
	
	public void parse() throws IOException {
		EncryptedPrivateKeyParser parser = new EncryptedPrivateKeyParser(this.encoded, this);
		parser.readObject();
	}
	
	public void reParse() throws IOException {
		EncryptedPrivateKeyParser epkp = new EncryptedPrivateKeyParser(this.encoded, this);
		this.encoded = epkp.selectByte();
		if(this.encoded == null) throw new IOException("NULL");
		this.parse();
	}


	// GET
	public String getOID() {
		return this.oid;
	}
	
	public byte[] getSalt() {
		return this.salt;
	}
	
	public int getIterationCount() {
		return this.iterationCount;
	}
	
	public byte[] getIV() {
		return this.iv;
	}
	
	public byte[] getData() {
		return this.data;
	}
	// -- GET

	
	// SET
	public void setOID(String oid) {
		// Takes the first OID seen, then lets only the two listed OIDs replace it; e.g. after
		// "1.2.3", "1.2.840.113549.3.7" replaces it but "1.2.4" is ignored.
		if(this.oid.length() == 0 || oid.equals("1.2.410.100001.1.20")) {
			this.oid = oid;
		}
		else if(oid.equals("1.2.840.113549.3.7")) {
			this.oid = oid;
		}
	}
	
	public void setInt(int iterationCount) {
		// Zero counts as unset, so a later integer can still overwrite a zero.
		if(this.iterationCount == 0) {
			this.iterationCount = iterationCount;
		}
	}
	
	/**
	 * Octet strings are routed by the OID held when they arrive; under any other OID they are
	 * dropped, and extras beyond the last slot are ignored. Each kept array is a copy.
	 */
	public void setOctets(byte[] item) {
		// salt, then data
		if((this.oid.compareTo("1.2.410.200004.1.15") == 0) || (this.oid.compareTo("1.2.410.200004.1.4") == 0)) {
			if(this.salt == null) {
				this.salt = new byte[item.length];
				System.arraycopy(item, 0, this.salt, 0, item.length);
			}
			else {
				if(this.data == null) {
					this.data = new byte[item.length];
					System.arraycopy(item, 0, this.data, 0, item.length);
				}
			}
		}
		// salt, then iv, then data
		else if((this.oid.compareTo("1.2.840.113549.1.5.13") == 0) || (this.oid.compareTo("1.2.410.100001.1.20") == 0) || (this.oid.compareTo("1.2.840.113549.3.7") == 0)) {
			if(this.salt == null) {
				this.salt = new byte[item.length];
				System.arraycopy(item, 0, this.salt, 0, item.length);
			}
			else {
				if(this.iv == null) {
					this.iv = new byte[item.length];
					System.arraycopy(item, 0, this.iv, 0, item.length);
				}
				else {
					if(this.data == null) {
						this.data = new byte[item.length];
						System.arraycopy(item, 0, this.data, 0, item.length);
					}
				}
			}
		}
	}
	// -- SET
}
