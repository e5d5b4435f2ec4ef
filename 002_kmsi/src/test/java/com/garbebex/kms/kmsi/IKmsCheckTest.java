/*
 * Runs without any KmsStub. One instance, made through the private constructor, calls disconn
 * without having connected. getInstance's encrypt and decrypt get three bad data strings.
 */
package com.garbebex.kms.kmsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;

import org.junit.Test;

/**
 * The client-side data check and disconn, answered before IKms is connected.
 */
public class IKmsCheckTest {

	@Test
	public void disconnBeforeAnyConnectReturns() throws Exception {
		// The reflected constructor gives an instance apart from getInstance's, so no connection
		// made elsewhere affects it.
		Constructor<IKms> unconnected = IKms.class.getDeclaredConstructor();
		unconnected.setAccessible(true);
		unconnected.newInstance().disconn();
	}

	@Test
	public void badDataIsRejectedBeforeSending() {
		IKms ki = IKms.getInstance();
		// Empty, odd-length and non-hex data must each fail with E8000000a.
		for (String data : new String[] { "", "112", "11223G" }) {
			try {
				ki.encrypt("K1", IKms.DES_ECB, data, "0000000000000000");
				fail("encrypt took " + data);
			} catch (IKmsException e) {
				assertEquals("E8000000a", e.getMessage());
			}
			try {
				ki.decrypt("K1", IKms.DES_ECB_PADDING, data);
				fail("decrypt took " + data);
			} catch (IKmsException e) {
				assertEquals("E8000000a", e.getMessage());
			}
		}
	}
}
