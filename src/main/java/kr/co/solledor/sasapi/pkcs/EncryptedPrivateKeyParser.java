package kr.co.solledor.sasapi.pkcs;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Walks BER/DER bytes, sending INTEGER, OCTET STRING and OID contents to info in document order.
 * All other elements are read and skipped.
 */
public class EncryptedPrivateKeyParser {

	public static final int BOOLEAN					= 1;
	public static final int INTEGER					= 2;
	public static final int BIT_STRING				= 3;
	public static final int OCTET_STRING			= 4;
	public static final int NULL					= 5;
	public static final int OBJECT_IDENTIFIER	 	= 6;
	public static final int EXTERNAL				= 8;
	public static final int ENUMERATED				= 10;
	public static final int SEQUENCE				= 16;
	public static final int SEQUENCE_OF				= 16;	// for completeness - used to model a vector of homogeneous elements.
	public static final int SET						= 17;
	public static final int SET_OF					= 17;	// for completeness - used to model a vector of homogeneous elements.
	public static final int CONSTRUCTED				= 32;
	public static final int APPLICATION				= 64;	// APPLICATION_SPECIFIC
	public static final int TAGGED					= 128;	// TAG_SPECIFIC

	
	private byte[] data = null;
	private int position = 0;
	private EncryptedPrivateKeyInfo info = null;
	
	public EncryptedPrivateKeyParser(byte[] data, EncryptedPrivateKeyInfo info) {
		this.data = data;
		this.info = info;
	}
	
	// Keeps the first 4 bytes and appends the contents of the outer element
	public byte[] selectByte() throws IOException {
		this.read();
		int length = this.readLength();
		
		// Returns null unless the length is definite, the contents are shorter than the data minus 4
		// and fit in the remaining bytes.
		if(length >= 0 && length < this.data.length - 4 && length <= this.data.length - this.position) {
			byte[] item = new byte[length];
			this.readFully(item);
			
			byte[] result = new byte[length+4];

			System.arraycopy(this.data, 0, result, 0, 4);
			System.arraycopy(item, 0, result, 4, item.length);
			
			return result;
		}
		
		return null;
	}
	
	// Recursive
	public void readObject() throws IOException {
		while(this.position < this.data.length) {
			// read() returns a signed byte, so tags of 0x80 and above become negative. They match
			// no branch and are skipped.
			int tag = this.read();
			int length = this.readLength();
			
			// Indefinite length: contents follow inline
			if(length < 0) {
				// The contents are read as siblings at this level. An end-of-contents 00 00 then
				// hits the zero-tag break.
				continue;
			}
			// End
			else if(tag == 0 || length == 0) {
				// Stops this level at the first zero tag or empty element, so later siblings are
				// not parsed.
				break;
			}
			
			if(length > this.data.length - this.position) {
				throw new IOException("corrupted stream - length exceeds available data");
			}
			
			byte[] item = new byte[length];
			this.readFully(item);
			
			// Sequence
			if(tag == (SEQUENCE | CONSTRUCTED)) {
				// Nested sequences share the same info, so fields from every depth land in one
				// object.
				EncryptedPrivateKeyParser epkp = new EncryptedPrivateKeyParser(item, this.info);
				epkp.readObject();
			}
			// Integer
			else if(tag == INTEGER) {
				if(this.info != null) {
					// Decoded as two's complement, and intValue keeps only the low 32 bits.
					BigInteger integer = new BigInteger(item);
					this.info.setInt(integer.intValue());
				}
			}
			// Octet String
			else if(tag == OCTET_STRING) {
				if(this.info != null) {
					this.info.setOctets(item);
				}
			}
			// NULL
			else if(tag == NULL) {
				
			}
			// ObjectIdentifier
			else if(tag == OBJECT_IDENTIFIER) {
				if(this.info != null) {
					this.info.setOID(getObjectIdentifier(item));
				}
			}
		}
	}
	
	public byte read() {
		return this.data[this.position++];
	}
	
	public void readFully(byte[] item) {
		for(int i=0; i<item.length; i++) {
			item[i] = this.read();
		}
	}
	
	/**
	 * Returns -1 for the indefinite form 0x80. Otherwise returns the length: 0x45 gives 69, and
	 * 0x82 0x01 0x00 gives 256.
	 */
	private int readLength() throws IOException {
		if (this.position >= this.data.length) {
			throw new IOException("EOF found reading length");
		}
		int length = this.read() & 0xff;
		
		if ((length & 0xff) == 0x80) {
			return -1; //indefinite-length encoding
		}
		
		// long form: the low bits give the number of length octets
		if (length > 127) {
			int size = length & 0x7f;
			
			// Note: The invalid long form "0xff" (see X.690 8.1.3.5c) will be caught here
			if (size > 4) {
				throw new IOException("DER length more than 4 bytes");
			}
			
			length = 0;
			for (int i = 0; i < size; i++) {
				if (this.position >= this.data.length) {
					throw new IOException("EOF found reading length");
				}
				int next = read() & 0xff;
				
				length = (length << 8) + next;
			}
			
			// Four length octets with the top bit set overflow int, for example 0x84 0x80 0x00
			// 0x00 0x00.
			if (length < 0) {
				throw new IOException("corrupted stream - negative length found");
			}
		} // else expect short encoding and lengthInOctets = 1
		
		return length;
	}
	
	
	// Object identifier
	public String getObjectIdentifier(byte[] encoded) {
		StringBuffer objId = new StringBuffer();
		
		long value = 0;
		BigInteger bigValue = null;
		boolean first = true;
		
		for (int i = 0; i != encoded.length; i++) {
			int b = encoded[i] & 0xff;
			
			// Below 2^55, value*128+127 still fits a long. Above it, decoding switches to
			// BigInteger.
			if (value < 0x80000000000000L) {
				value = value * 128 + (b & 0x7f);
				if ((b & 0x80) == 0) {
					if (first) {
						// Every first value of 80 or more goes to arc 2, so 100 gives "2.20".
						switch ((int)value / 40) {
							case 0:
								objId.append('0');
								break;
							case 1:
								objId.append('1');
								value -= 40;
								break;
							default:
								objId.append('2');
								value -= 80;
						}
						first = false;
					}
					
					objId.append('.');
					objId.append(value);
					value = 0;
				}
			}
			else {
				// value too large for a long: continue in BigInteger
				if (bigValue == null) {
						bigValue = BigInteger.valueOf(value);
				}
				bigValue = bigValue.shiftLeft(7);
				bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
				if ((b & 0x80) == 0) {
					objId.append('.');
					objId.append(bigValue);
					bigValue = null;
					value = 0;
				}
			}
		}
		
		return objId.toString();
	}
}
