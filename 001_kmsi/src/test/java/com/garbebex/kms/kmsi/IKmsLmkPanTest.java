/*
 * Runs 001's LMK and PAN-session commands of IKms against a KmsStub on a free loopback port,
 * connected as kmsId "lmk" with a pool of 2. Before each test, K2 is stored and both KEY and K2
 * are fetched under the LMK. Those LMK forms go wherever a command takes a key under the LMK.
 * Expected values come from the plain-id commands or from IKmsTest's JDK helper des. One test
 * instead captures the raw frame through closeAfterOneFrame.
 */
package com.garbebex.kms.kmsi;

import static com.garbebex.kms.kmsi.IKmsTest.DATA;
import static com.garbebex.kms.kmsi.IKmsTest.IV;
import static com.garbebex.kms.kmsi.IKmsTest.K2;
import static com.garbebex.kms.kmsi.IKmsTest.K2_VALUE;
import static com.garbebex.kms.kmsi.IKmsTest.KEY;
import static com.garbebex.kms.kmsi.IKmsTest.KEY_VALUE;
import static com.garbebex.kms.kmsi.IKmsTest.closeAfterOneFrame;
import static com.garbebex.kms.kmsi.IKmsTest.des;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garbebex.kms.stub.KmsStub;

/**
 * 001's LMK and PAN commands against the in-process stand-in. Keys under the LMK come from getkey.
 */
public class IKmsLmkPanTest {

	static final String KMS = "lmk";
	static final String PAN = "6225880112345678";
	static final String IV2 = "8877665544332211";

	static KmsStub stub;
	IKms ki = IKms.getInstance();
	String keyLmk;
	String k2Lmk;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = KmsStub.start(0);
		IKms.getInstance().connect("127.0.0.1", stub.getPort(), 5000, 2, KMS);
	}

	@AfterClass
	public static void stopStub() throws Exception {
		IKms.getInstance().disconn(KMS);
		stub.close();
	}

	@Before
	public void keysUnderTheLmk() throws Exception {
		ki.generateKey(K2, K2_VALUE, KMS);
		keyLmk = ki.getkey(KEY, KMS);
		k2Lmk = ki.getkey(K2, KMS);
	}

	@Test
	public void lmkTranslateEcbAndCbc() throws Exception {
		// The leading 1,0,2 is mode, type and length. KmsStub treats mode 1 as ECB and modes 3, 4
		// and 5 as CBC, so only the second call uses IV to decrypt and IV2 to re-encrypt.
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, null), ki.decryptEncrypt(1, 0, 2, keyLmk, IV, 1, 0, 2,
				k2Lmk, IV2, des(Cipher.ENCRYPT_MODE, KEY_VALUE, DATA, null), KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, IV2), ki.decryptEncrypt(3, 0, 2, keyLmk, IV, 3, 0, 2,
				k2Lmk, IV2, des(Cipher.ENCRYPT_MODE, KEY_VALUE, DATA, IV), KMS));
	}

	@Test
	public void deriveKeyLmkIsTheDerivedKeyUnderTheLmk() throws Exception {
		// deriveKey in ECB gives ECB(DATA) then ECB(DATA inverted) under KEY, 32 hex. Storing that
		// as a key and reading it back under the LMK gives what deriveKeyLmk must answer.
		ki.generateKey("T-DERIVED", ki.deriveKey(KEY, IKms.DES_ECB, DATA, KMS), KMS);
		assertEquals(ki.getkey("T-DERIVED", KMS), ki.deriveKeyLmk(1, 0, 2, DATA, keyLmk, "", KMS));
	}

	@Test
	public void wrapToLmkAndInputKeyGiveTheKeyUnderTheLmk() throws Exception {
		// Each form unwraps K2 with KEY and re-encrypts it under the LMK, so all three must equal
		// k2Lmk. The CBC form wraps and unwraps with the same IV.
		assertEquals(k2Lmk, ki.wrapToLmk(1, 0, 2, keyLmk, 0, 2, des(Cipher.ENCRYPT_MODE, KEY_VALUE, K2_VALUE, null),
				IV, KMS));
		assertEquals(k2Lmk, ki.wrapToLmk(3, 0, 2, keyLmk, 0, 2, des(Cipher.ENCRYPT_MODE, KEY_VALUE, K2_VALUE, IV),
				IV, KMS));
		assertEquals(k2Lmk, ki.inputKey("000", keyLmk, des(Cipher.ENCRYPT_MODE, KEY_VALUE, K2_VALUE, null), KMS));
	}

	@Test
	public void edkEqualsEcbEncrypt() throws Exception {
		// The data is 9 bytes, so KmsStub pads it with 80 then zeros to 16 bytes; ECB by id and
		// edk with the LMK form must agree.
		assertEquals(ki.encrypt(K2, IKms.DES_ECB, "083132333435363738", KMS), ki.edk(0, k2Lmk, "083132333435363738", KMS));
	}

	@Test
	public void panCallsNeedAnOpenSession() throws Exception {
		// After disconnByPan the PAN has no session, so KmsStub answers E80000004 for the next PAN
		// call.
		assertEquals("", ki.connectByPan(PAN, KMS));
		String plain = ki.encrypt(KEY, IKms.DES_ECB, DATA, KMS);
		assertEquals(plain, ki.encryptConnByPan(keyLmk, IKms.DES_ECB, DATA, "", PAN, KMS));
		assertEquals("", ki.disconnByPan(PAN, KMS));
		try {
			ki.encryptConnByPan(keyLmk, IKms.DES_ECB, DATA, "", PAN, KMS);
			fail("a PAN call went through after disconnByPan");
		} catch (IKmsException e) {
			assertEquals("E80000004", e.getMessage());
		}
	}

	@Test
	public void panMechFieldLengthCountsTheTwoDigitsSent() throws Exception {
		ServerSocket server = new ServerSocket(0);
		FutureTask<String> frame = closeAfterOneFrame(server);
		// The pool size is 0, so the frame goes over a new socket to this server, which closes
		// without answering; only the captured frame is compared.
		ki.connect("127.0.0.1", server.getLocalPort(), 5000, 0, "frame");
		try {
			ki.encryptConnByPan("K", IKms.DES_ECB, DATA, "", PAN, "frame");
		} catch (IKmsException e) {
			// the server closes without a reply
		} finally {
			ki.disconn("frame");
			server.close();
		}
		// The head is '1', the body length 0055 and the command 0033. The length adds up as 5
		// (0001K) + 6 (mech field 0002 with 05) + 20 (data) + 4 (empty IV) + 20 (PAN) = 55.
		assertEquals("100550033" + "0001K" + "000205" + "0016" + DATA + "0000" + "0016" + PAN,
				frame.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void panCallsEqualTheirPlainCounterparts() throws Exception {
		// The session is closed in finally whatever the assertions do.
		ki.connectByPan(PAN, KMS);
		try {
			String c = ki.encrypt(KEY, IKms.DES_CBC, DATA, IV, KMS);
			assertEquals(c, ki.encryptConnByPan(keyLmk, IKms.DES_CBC, DATA, IV, PAN, KMS));
			// The PAN forms must equal their plain counterparts. Some take KEY by id and others
			// take the LMK forms, since KmsStub's key lookup accepts a stored id or 32 hex under
			// the LMK.
			assertEquals(DATA, ki.decryptConnByPan(0, KEY, IKms.DES_CBC, c, IV, PAN, KMS));
			assertEquals(ki.deriveKey(KEY, IKms.DES_ECB, DATA, KMS),
					ki.deriveKeyConnByPan(0, KEY, IKms.DES_ECB, DATA, "", PAN, KMS));
			assertEquals(ki.wrap(KEY, IKms.DES_CBC, K2, IV, KMS),
					ki.wrapKeyConnByPan(0, keyLmk, IKms.DES_CBC, k2Lmk, IV, PAN, KMS));
			assertEquals(ki.decryptEncrypt(KEY, IKms.DES_CBC, K2, IKms.DES_CBC, c, IV, IV2, KMS),
					ki.decryptEncryptConnByPan(KEY, IKms.DES_CBC, K2, IKms.DES_CBC, c, IV, IV2, PAN, KMS));
			assertEquals(ki.sign(KEY, IKms.DES_MAC, DATA, IV, KMS), ki.macConnByPan(0, KEY, IKms.DES_MAC, DATA, IV, PAN, KMS));
		} finally {
			ki.disconnByPan(PAN, KMS);
		}
	}
}
