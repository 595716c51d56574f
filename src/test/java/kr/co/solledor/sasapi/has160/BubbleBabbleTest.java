package kr.co.solledor.sasapi.has160;

import static org.junit.Assert.*;

import org.junit.Test;

public class BubbleBabbleTest {
	/** The test vectors of the Bubble Babble specification (Antti Huima). */
	@Test
	public void specVectors() {
		assertEquals("xexax", BubbleBabble.encode(new byte[0]));
		assertEquals("xesef-disof-gytuf-katof-movif-baxux", BubbleBabble.encode("1234567890".getBytes()));
		assertEquals("xigak-nyryk-humil-bosek-sonax", BubbleBabble.encode("Pineapple".getBytes()));
	}
}
