/*
 * Builds binary input by hand in one shared stream, zlib-compresses it and Base64-encodes it, then
 * feeds it to sasXPlatform.setXPDataFromBase64 and compares toJSON with the expected object. JUnit
 * makes a fresh instance for each test, so bo and o start empty every time. str writes a 2-byte
 * length and then the UTF-8 bytes. strVal puts tag 0x15 in front of such a string. header writes
 * the prelude that comes before a dataset's column count.
 */
package kr.co.solledor.sasapi.crypt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class sasXPlatformTest {
	private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
	private final DataOutputStream o = new DataOutputStream(bo);

	/**
	 * The length goes out as a 2-byte big-endian short. For 40000 bytes that is 0x9C40, which
	 * reads as -25536 when taken as signed, so valueOf32768BytesOrMore checks that the reader
	 * takes it unsigned.
	 */
	private void str(String s) throws Exception {
		byte[] b = s.getBytes("UTF-8");
		o.writeShort(b.length);
		o.write(b);
	}

	private void strVal(String s) throws Exception {
		o.writeShort(0x15);
		str(s);
	}

	/** A zlib stream of what was written, in Base64, as setXPDataFromBase64 takes it. */
	private String packed() throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(bo.toByteArray());
		}
		// The MIME encoder may break lines every 76 characters, and setXPDataFromBase64 still has
		// to accept the text.
		return Base64.getMimeEncoder().encodeToString(z.toByteArray());
	}

	private void header(String ds) throws Exception {
		o.writeShort(0xFE01);
		o.writeInt(0);
		str(ds);
		o.writeShort(0xFE10);
		o.write(new byte[6]);
	}

	@Test
	public void toJSONOfBuiltData() throws Exception {
		// These are the eight leading bytes. The other tests put zeros here and still parse, so
		// those cases do not depend on this content.
		o.write("XPLATFRM".getBytes());
		str("ErrorCode");
		// Value type 3 carries a 4-byte int, which toJSON gives back as the string "-2".
		o.writeShort(3);
		o.writeInt(-2);
		str("ErrorMsg");
		strVal("정상");
		header("ds1");
		o.writeShort(2); // columns
		str("ID");
		o.write(new byte[6]);
		str("NAME");
		o.write(new byte[6]);
		o.writeInt(0);
		// The four values below fill two rows of two, matching the two rows expected in Values.
		o.writeShort(2); // values per row
		strVal("a1");
		o.writeShort(3);
		o.writeInt(70000);
		o.writeShort(0x28); // blob read as text
		str("b");
		o.writeShort(0x7F); // unknown type: 4 bytes skipped, then a value
		o.writeInt(-1);
		// Type 0 has no payload and becomes JSON null, as K2 does in the other tests.
		o.writeShort(0);
		o.writeInt(0); // end of rows
		header("empty");
		o.writeShort(0);
		o.writeInt(0);

		sasXPlatform xp = new sasXPlatform();
		// Before any data is set, toJSON gives an empty string, not null.
		assertEquals("", xp.toJSON());
		assertTrue(xp.setXPDataFromBase64(packed()));
		// Both sides are parsed, so key order in toJSON's text does not matter.
		assertEquals(new JSONParser().parse("{\"ErrorCode\":\"-2\",\"ErrorMsg\":\"정상\","
				+ "\"ds1\":{\"Columns\":[\"ID\",\"NAME\"],\"Values\":[[\"a1\",\"70000\"],[\"b\",null]]},"
				+ "\"empty\":{\"Columns\":[],\"Values\":[]}}"), new JSONParser().parse(xp.toJSON()));
	}

	@Test
	public void valueOf32768BytesOrMore() throws Exception {
		String v = "a".repeat(40000);
		o.write(new byte[8]);
		str("K1");
		strVal(v);
		str("K2");
		o.writeShort(0);
		sasXPlatform xp = new sasXPlatform();
		assertTrue(xp.setXPDataFromBase64(packed()));
		assertEquals(new JSONParser().parse("{\"K1\":\"" + v + "\",\"K2\":null}"), new JSONParser().parse(xp.toJSON()));
	}

	@Test
	public void badTagOrDataGivesNullOrFalse() throws Exception {
		o.write(new byte[8]);
		str("K1");
		strVal("v");
		str("K2");
		o.writeShort(0);
		// An unrecognised tag after the last value still lets setXPDataFromBase64 return true, but
		// toJSON then returns null.
		o.writeShort(0xFE02);
		sasXPlatform xp = new sasXPlatform();
		assertTrue(xp.setXPDataFromBase64(packed()));
		assertNull(xp.toJSON());
		// Text that decodes as Base64 but is not a zlib stream makes the setter return false.
		assertFalse(xp.setXPDataFromBase64("AAAAAAAA"));
	}
}
