/*
 * Checks what IKms answers when no pool exists for the kmsId. It covers the text that
 * getFailResultWithErrorCode adds to an error code and the data check that encrypt and decrypt
 * make.
 */
package com.garbebex.kms.kmsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * What IKms answers before any frame is sent: no pool is opened here.
 */
public class IKmsCheckTest {

	private IKms ki = IKms.getInstance();

	@Test
	public void failResultAddsTheTextOfAKnownCodeOnly() {
		// A code with known text gets "--" and that text; E80000099 has no text, so only the
		// prefix comes back.
		assertEquals("Mutual with keyservice errorcode:E8000000a--invalid data: empty, odd length or not hex",
				ki.getFailResultWithErrorCode("E8000000a"));
		assertEquals("Mutual with keyservice errorcode:E80000099", ki.getFailResultWithErrorCode("E80000099"));
	}

	@Test
	public void badDataIsRejectedBeforeSending() {
		// The three inputs are empty, three digits (odd length) and a G (not hex). Each must fail
		// with E8000000a rather than with the missing-pool error, so the data check runs first.
		for (String data : new String[] { "", "112", "11223G" }) {
			try {
				ki.encrypt("K1", IKms.DES_ECB, data, "no-pool");
				fail("encrypt took " + data);
			} catch (IKmsException e) {
				assertEquals("E8000000a", e.getMessage());
			}
			try {
				ki.decrypt("K1", IKms.DES_ECB_PADDING, data, "0000000000000000", "no-pool");
				fail("decrypt took " + data);
			} catch (IKmsException e) {
				assertEquals("E8000000a", e.getMessage());
			}
		}
	}

	@Test
	public void kmsIdWithoutPoolThrowsIKmsException() {
		try {
			// DATA-length hex passes the data check, so this call gets as far as the pool lookup.
			ki.decrypt("K1", IKms.DES_ECB, "1122334455667788", "no-pool");
			fail("decrypt without a pool returned");
		} catch (IKmsException e) {
			// the message names what failed in sendRev
		}
	}
}
