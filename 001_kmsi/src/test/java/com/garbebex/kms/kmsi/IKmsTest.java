/*
 * Runs every kmsId-taking IKms call against a KmsStub started once for the class and connected as
 * "stub" with a pool of 2. Before each test, K2 is stored so that the wrap and decryptEncrypt
 * tests have a second key. Expected values are literals, JDK DESede results from des, or
 * BigInteger arithmetic. IKmsLmkPanTest imports the constants, des and closeAfterOneFrame
 * statically. The class ends with destoryAllPool, which drops the pool of every kmsId.
 */
package com.garbebex.kms.kmsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garbebex.kms.stub.KmsStub;

/**
 * Each IKms operation through IKms.getInstance() against the stand-in key server, started in-process.
 * Expected values are the try-out programs' own or computed here with the JDK.
 */
public class IKmsTest {

	static final String KMS = "stub";
	/** Seeded in the stand-in with 404142434445464748494A4B4C4D4E4F, as the try-out programs use it. */
	static final String KEY = "A000000000006685";
	/**
	 * KEY's double-length value; des encrypts with it locally to predict what KmsStub answers for
	 * KEY.
	 */
	static final String KEY_VALUE = "404142434445464748494A4B4C4D4E4F";
	static final String K2 = "T-K2";
	static final String K2_VALUE = "0123456789ABCDEFFEDCBA9876543210";
	static final String DATA = "1122334455667788";
	static final String IV = "0102030405060708";
	/**
	 * 156 hex characters, 78 bytes, which is not a whole number of 8-byte blocks.
	 */
	static final String LONG_DATA = "4142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A";
	/** WDkmsTest.atestImportrsa's 400-bit key: n|e|d|p|q|dp|dq|qinv. */
	static final String RSA_SAMPLE = "00A3079A90DF0DFD72AC090CCC2A78B87413133E40759C98FAF8204F358A0B263C6770E783A93B6971B73779D2717BE83477CF|03|"
			+ "6CAFBC6094B3FE4C72B0B332C6FB25A2B76229804E6865FCA45A74DF0F8FB8413B52C0D0E53D9B590FF19BE79F49DD21E5EB|00CF2035028B9D869840B41666B42E92EA0DA3B43204B5CFCE91|"
			+ "00C97FB1F027F453F6341233EAAAD1D9353F6C42D08866B1D05F|008A1578AC5D13AF102B22B999CD7461F15E6D22CC0323DFDF0B|008655214AC54D8D4ECD6177F1C73690CE2A482C8B0599CBE03F|"
			+ "0083EFEFB8A9A40D1DB6ED98AD84ED1335DCC108F322D057CF8D";

	/**
	 * The field is static because startStub and stopStub share it, and
	 * pooledSocketClosedByTheServerIsProbedAndReplaced swaps in a new server on the same port.
	 */
	static KmsStub stub;
	IKms ki = IKms.getInstance();

	@BeforeClass
	public static void startStub() throws Exception {
		stub = KmsStub.start(0);
		// The fourth argument is the pool size, as closeAfterOneFrame's pool of size 0 shows.
		IKms.getInstance().connect("127.0.0.1", stub.getPort(), 5000, 2, KMS);
	}

	@AfterClass
	public static void stopStub() throws Exception {
		// Drops any pool a test connected and left open, as well as "stub".
		IKms.destoryAllPool();
		stub.close();
	}

	@Before
	public void storeSecondKey() throws Exception {
		ki.generateKey(K2, K2_VALUE, KMS);
	}

	@Test
	public void connectOverloadsDisconnAndReconnectAfterDestroyAll() throws Exception {
		int port = stub.getPort();
		// Each overload returns 0 and opens its own named pool on the same server; all three must
		// then decrypt alike.
		assertEquals(0, ki.connect("127.0.0.1", port, "a"));
		assertEquals(0, ki.connect("127.0.0.1", port, 3000, "b"));
		assertEquals(0, ki.connect("127.0.0.1", port, 3000, 3, "c"));
		for (String kmsId : new String[] { "a", "b", "c" }) {
			assertEquals(DATA, ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", kmsId));
		}
		// disconn closes pool a only, and destoryAllPool then closes b, c and "stub". That is why
		// "stub" is connected again before the test ends: later tests use it.
		ki.disconn("a");
		assertThrows("a");
		IKms.destoryAllPool();
		assertThrows("b");
		assertThrows(KMS);
		ki.connect("127.0.0.1", port, 5000, 2, KMS);
		assertEquals(DATA, ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", KMS));
	}

	/**
	 * Passes only when the call throws IKmsException; the message is not checked.
	 */
	private void assertThrows(String kmsId) {
		try {
			ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", kmsId);
			fail("a call went through the pool of " + kmsId);
		} catch (IKmsException e) {
			// no pool for that kmsId
		}
	}

	@Test
	public void pooledSocketClosedByTheServerIsProbedAndReplaced() throws Exception {
		int port = stub.getPort();
		// KmsStub.close closes every server-side socket, which kills the pooled sockets of "stub".
		// Its accept thread is joined and the server binds with reuse-address, so the same port
		// can be taken again at once.
		stub.close();
		stub = KmsStub.start(port);
		assertEquals(DATA, ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", KMS));
		// The second decrypt must succeed too, whichever pooled socket it gets.
		assertEquals(DATA, ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", KMS));
	}

	@Test
	public void serverErrorBecomesIKmsExceptionWithItsCode() {
		try {
			// KmsStub answers E80000005 when an id is neither stored nor 32 hex. IKms throws that
			// code as the message, and getFailResultWithErrorCode adds only the prefix because the
			// code has no text.
			ki.getkey("NO-SUCH-KEY", KMS);
			fail("getkey of a missing key returned");
		} catch (IKmsException e) {
			assertEquals("E80000005", e.getMessage());
			assertEquals("Mutual with keyservice errorcode:E80000005", ki.getFailResultWithErrorCode(e.getMessage()));
		}
	}

	@Test
	public void connectionClosedWithoutReplyIsIKmsException() throws Exception {
		ServerSocket server = new ServerSocket(0);
		// The returned frame is not awaited; only the client's exception matters here.
		closeAfterOneFrame(server);
		ki.connect("127.0.0.1", server.getLocalPort(), 5000, 0, "closing");
		try {
			ki.getkey(KEY, "closing");
			fail("getkey returned with no reply");
		} catch (IKmsException e) {
			assertEquals("sendRev no reply", e.getMessage());
		} finally {
			// The closing pool is dropped before the server so that it does not outlive the test.
			ki.disconn("closing");
			server.close();
		}
	}

	/**
	 * Accepts one connection, reads one frame and closes the connection without a reply. A pool of
	 * size 0 sends its first frame over a new socket, with no probe before it.
	 */
	static FutureTask<String> closeAfterOneFrame(final ServerSocket server) {
		FutureTask<String> frame = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				Socket s = server.accept();
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The head is '1', then a 4-digit body length (characters 1 to 4), then the
				// 4-digit command.
				byte[] head = new byte[9];
				in.readFully(head);
				// readFully throws if the socket ends before the announced length; that failure
				// would surface from the future's get.
				byte[] body = new byte[Integer.parseInt(new String(head, 1, 4, "US-ASCII"))];
				in.readFully(body);
				s.close();
				return new String(head, "US-ASCII") + new String(body, "US-ASCII");
			}
		});
		// The thread ends once one frame is read, or when accept fails because the server socket
		// is closed.
		new Thread(frame).start();
		return frame;
	}

	@Test
	public void digestMd5AndSha1() throws Exception {
		assertEquals("50F6FAC13593409792E02EC8D57C2702CA43FA7E", ki.digest(IKms.SHA_1, LONG_DATA, KMS));
		assertEquals("25616647D1DC04F24EFE752BE369FD8F", ki.digest(IKms.MD5, LONG_DATA, KMS));
	}

	@Test
	public void encryptWithAndWithoutIv() throws Exception {
		// The data is 9 bytes, which KmsStub pads with 80 then zeros to two blocks, so the answer
		// is 32 hex.
		assertEquals("EB5E1DCFA708FDEC412A6BC0D06A4EA7", ki.encrypt(KEY, IKms.DES_ECB, "083132333435363738", KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, KEY_VALUE, DATA, IV), ki.encrypt(KEY, IKms.DES_CBC, DATA, IV, KMS));
	}

	@Test
	public void decryptWithAndWithoutIvAndPaddingCut() throws Exception {
		// A0F180047E2A3357 is KEY's ECB of DATA, which is also the first half of deriveKey's ECB
		// answer.
		assertEquals(DATA, ki.decrypt(KEY, IKms.DES_ECB, "A0F180047E2A3357", KMS));
		assertEquals(DATA, ki.decrypt(KEY, IKms.DES_CBC, des(Cipher.ENCRYPT_MODE, KEY_VALUE, DATA, IV), IV, KMS));
		// The ciphertext is two padded blocks; the answer drops the 80 and the zeros, leaving the
		// original 9 bytes.
		assertEquals("083132333435363738", ki.decrypt(KEY, IKms.DES_ECB_PADDING, "EB5E1DCFA708FDEC412A6BC0D06A4EA7", KMS));
		// The padding is built by hand: 9 bytes, then 80 and six zero bytes, giving 16.
		String padded = des(Cipher.ENCRYPT_MODE, KEY_VALUE, "08313233343536373880000000000000", IV);
		assertEquals("083132333435363738", ki.decrypt(KEY, IKms.DES_CBC_PADDING, padded, IV, KMS));
	}

	@Test
	public void deriveKeyEcbAndCbc() throws Exception {
		assertEquals("A0F180047E2A33575DC54F91F21439B5", ki.deriveKey(KEY, IKms.DES_ECB, DATA, KMS));
		// In CBC, KmsStub encrypts DATA under a zero IV, which for one block equals ECB, hence the
		// first half of the ECB answer. In ECB, it appends the ECB of DATA with every bit
		// inverted.
		assertEquals("A0F180047E2A3357", ki.deriveKey(KEY, IKms.DES_CBC, DATA, KMS));
	}

	@Test
	public void generateRandomGivesThatManyBytes() throws Exception {
		// 8 bytes come back as 16 hex; two draws differing is a check on chance only.
		String r = ki.generateRandom(8, KMS);
		assertEquals(16, r.length());
		assertFalse(r.equals(ki.generateRandom(8, KMS)));
	}

	@Test
	public void signAndVerify() throws Exception {
		// The MAC is 4 bytes, 8 hex; one changed digit in the signature makes verify answer 0.
		assertEquals("4A446D13", ki.sign(KEY, IKms.DES_MAC, DATA, "0000000000000000", KMS));
		assertEquals("1", ki.verify(KEY, IKms.DES_MAC, DATA, "4A446D13", "0000000000000000", KMS));
		assertEquals("0", ki.verify(KEY, IKms.DES_MAC, DATA, "4A446D14", "0000000000000000", KMS));
	}

	@Test
	public void decryptEncryptOverloads() throws Exception {
		// Decrypted under KEY and re-encrypted under K2. With one IV it serves the CBC decryption
		// only, and with two the second serves the CBC encryption.
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, null),
				ki.decryptEncrypt(KEY, IKms.DES_ECB, K2, IKms.DES_ECB, "A0F180047E2A3357", KMS));
		String underIv = des(Cipher.ENCRYPT_MODE, KEY_VALUE, DATA, IV);
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, null),
				ki.decryptEncrypt(KEY, IKms.DES_CBC, K2, IKms.DES_ECB, underIv, IV, KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, "8877665544332211"),
				ki.decryptEncrypt(KEY, IKms.DES_CBC, K2, IKms.DES_CBC, underIv, IV, "8877665544332211", KMS));
	}

	@Test
	public void wrapBothOverloads() throws Exception {
		// K2's 16-byte value is two blocks under KEY, so DESede over K2_VALUE predicts both forms.
		assertEquals(des(Cipher.ENCRYPT_MODE, KEY_VALUE, K2_VALUE, null), ki.wrap(KEY, IKms.DES_ECB, K2, KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, KEY_VALUE, K2_VALUE, IV), ki.wrap(KEY, IKms.DES_CBC, K2, IV, KMS));
	}

	@Test
	public void getkeyGivesTheKeyUnderTheLmk() throws Exception {
		// KmsStub reads 32 hex it does not hold as an id as a key under the LMK, so the LMK form
		// encrypts exactly as K2 does.
		String underLmk = ki.getkey(K2, KMS);
		assertEquals(32, underLmk.length());
		assertEquals(des(Cipher.ENCRYPT_MODE, K2_VALUE, DATA, null), ki.encrypt(underLmk, IKms.DES_ECB, DATA, KMS));
	}

	@Test
	public void keyStoreChangesShowInLaterCalls() throws Exception {
		String value = "00112233445566778899AABBCCDDEEFF";
		// The check value is the first 6 hex of the key encrypting one block of zeros.
		assertEquals(des(Cipher.ENCRYPT_MODE, value, "0000000000000000", null).substring(0, 6),
				ki.generateKey("T-GEN", value, KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, value, DATA, null), ki.encrypt("T-GEN", IKms.DES_ECB, DATA, KMS));

		String[] parts = { "00112233445566778899AABBCCDDEEFF", "FFEEDDCCBBAA99887766554433221100",
				"4433221100FFEEDDCCBBAA9988776655" };
		// BigInteger's toString drops leading zeros; the first byte here is 00^FF^44 = BB, so
		// nothing is lost.
		String xor = new BigInteger(parts[0], 16).xor(new BigInteger(parts[1], 16)).xor(new BigInteger(parts[2], 16))
				.toString(16).toUpperCase();
		assertEquals(des(Cipher.ENCRYPT_MODE, xor, "0000000000000000", null).substring(0, 6),
				ki.generateCompKey("T-COMP", parts[0] + "|" + parts[1] + "|" + parts[2], KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, xor, DATA, null), ki.encrypt("T-COMP", IKms.DES_ECB, DATA, KMS));

		// The value is given in lower case; the next encrypt matches it upper-cased.
		assertEquals("0", ki.modifykey("T-GEN", "40e2720bc6d720fbbdcaf718e93431c8", KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, "40E2720BC6D720FBBDCAF718E93431C8", DATA, null),
				ki.encrypt("T-GEN", IKms.DES_ECB, DATA, KMS));

		String ones = "11111111111111111111111111111111";
		// Three equal components XOR back to that same value.
		assertEquals("0", ki.modifyCompkey("T-GEN", ones + "|" + ones + "|" + ones, KMS));
		assertEquals(des(Cipher.ENCRYPT_MODE, ones, DATA, null), ki.encrypt("T-GEN", IKms.DES_ECB, DATA, KMS));

		// The destroyed id is unknown afterwards, so encrypting by it gets E80000005.
		assertEquals("0", ki.destroyKey("T-GEN", "1", KMS));
		try {
			ki.encrypt("T-GEN", IKms.DES_ECB, DATA, KMS);
			fail("a destroyed key still encrypts");
		} catch (IKmsException e) {
			assertEquals("E80000005", e.getMessage());
		}
	}

	@Test
	public void rsaImportGenerateQueryEncryptDecrypt() throws Exception {
		// The sample splits into n, e, d, p, q, dp, dq and qinv; KmsStub keeps only n, e and d.
		String[] sample = RSA_SAMPLE.split("\\|");
		BigInteger n = new BigInteger(sample[0], 16);
		BigInteger e = new BigInteger(sample[1], 16);
		assertEquals("", ki.importrsa("T-RSA", RSA_SAMPLE, KMS));
		// KmsStub prints n as even-length hex, which drops the sample's leading 00 byte.
		assertEquals(sample[0].substring(2) + "|" + sample[1], ki.querypublickey("T-RSA", KMS));
		String c = ki.encrypt("T-RSA", IKms.RSA, DATA, KMS);
		// n is 400 bits (50 bytes), so the ciphertext is zero-filled to 100 hex.
		assertEquals(String.format("%0100X", new BigInteger(DATA, 16).modPow(e, n)), c);
		assertEquals(DATA, ki.decrypt("T-RSA", IKms.RSA, c, KMS));

		String pair = ki.generatersa("1024", "T-PRIV|T-PUB", KMS);
		// KmsStub retries primes until n has exactly the asked bit length. Both names before and
		// after the | map to the same key, so querying T-PUB repeats the pair.
		assertEquals(1024, new BigInteger(pair.split("\\|")[0], 16).bitLength());
		assertEquals(pair, ki.querypublickey("T-PUB", KMS));
		assertEquals(DATA, ki.decrypt("T-PRIV", IKms.RSA, ki.encrypt("T-PUB", IKms.RSA, DATA, KMS), KMS));
	}

	/** DESede from the JDK: a 32-hex key as K1K2K1; ECB when iv is null, else CBC. */
	static String des(int mode, String key, String data, String iv) throws Exception {
		SecretKeySpec k = new SecretKeySpec(bytes(key + key.substring(0, 16)), "DESede");
		// NoPadding: the data must already be whole 8-byte blocks.
		Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		if (iv == null) {
			c.init(mode, k);
		} else {
			c.init(mode, k, new IvParameterSpec(bytes(iv)));
		}
		byte[] out = c.doFinal(bytes(data));
		// The width is twice the output length, which keeps the leading zero bytes that BigInteger
		// drops.
		return String.format("%0" + out.length * 2 + "X", new BigInteger(1, out));
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// The hex is not checked: an odd final digit is ignored, and a non-hex digit throws
			// NumberFormatException.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
