/*
 * JUnit 3 tests that drive the IKms returned by IKms.getInstance against a service at Host and
 * port. Each test connects, issues one operation with fixed hex arguments, prints or asserts the
 * string reply, then calls disconn. JUnit 3 only runs public methods whose names start with test,
 * so the atest* methods are skipped and stay as examples. Several expected values link tests
 * together: the decrypt, derive, sign and verify tests share one identifier and data value. The
 * main method and testMutilThread repeat connects rather than checking a single operation.
 */
package com.garbebex.kms.kmsi;

import junit.framework.TestCase;

public class WDkms1Test extends TestCase {
	/**
	 * Host comes from the kms.host system property and falls back to a fixed default; port is
	 * fixed.
	 */
	static String Host = System.getProperty("kms.host", "10.0.73.79");
	static int port = 5050;
	/**
	 * Upper bound on the connect/disconnect cycles that testMutilThread runs after starting its
	 * threads.
	 */
	static int MAXLOOP_TIME = 100000;

	/**
	 * Runs outside JUnit: connects twice on the instance, performs one decrypt and prints errors
	 * instead of throwing them.
	 */
	public static void main(String[] args) {
		try {
			System.out.print("testGenerateCompKey start\n");
			IKms ki = IKms.getInstance();
			ki = IKms.getInstance();
			try {
				ki.connect(Host, port);
				ki.connect(Host, port);
				String result = ki.decrypt("A000000000007281", IKms.DES_ECB,
						"3BE053A0A5DCE4163BE053A0A5DCE416");
				System.out.println(result);

			} catch (IKmsException e) {
				System.out.println(" testEncrypt " + e.getMessage());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefixed atest so JUnit 3 skips it; generateCompKey receives three 32-character components
	 * joined by '|'.
	 */
	public void atestGenerateCompKey() {
		System.out.print("testGenerateCompKey start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki
					.generateCompKey("A000000000000000",
							"00112233445566778899AABBCCDDEEFF|FFEEDDCCBBAA99887766554433221100|4433221100FFEEDDCCBBAA9988776655");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void atestImportrsa() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The second argument packs seven '|'-separated hex fields into one string.
			String result = ki
					.importrsa("A000000000000000",
							"00A3079A90DF0DFD72AC090CCC2A78B87413133E40759C98FAF8204F358A0B263C6770E783A93B6971B73779D2717BE83477CF|03|6CAFBC6094B3FE4C72B0B332C6FB25A2B76229804E6865FCA45A74DF0F8FB8413B52C0D0E53D9B590FF19BE79F49DD21E5EB|00CF2035028B9D869840B41666B42E92EA0DA3B43204B5CFCE91|00C97FB1F027F453F6341233EAAAD1D9353F6C42D08866B1D05F|008A1578AC5D13AF102B22B999CD7461F15E6D22CC0323DFDF0B|008655214AC54D8D4ECD6177F1C73690CE2A482C8B0599CBE03F|0083EFEFB8A9A40D1DB6ED98AD84ED1335DCC108F322D057CF8D");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void atestGenerateKey() {
		System.out.print("testGenerateCompKey start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.generateKey("A000000000000000",
					"4061E28AF68BAB654171B37EA5DEAD0F");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void atestGeneratersa() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The size is passed as the string "1024", followed by two '|'-separated names.
			String result = ki.generatersa("1024", "private|public");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	/**
	 * Runs under JUnit with no assertion; an IKmsException is only printed, so the test passes
	 * unless some other exception escapes.
	 */
	public void testDestroyKey() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.destroyKey("A000000000003567", "1");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void atestQuerypublickey() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.querypublickey("A000000000003567");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void atestModifykey() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.modifykey("A000000000003567",
					"40a68beceae6133611c1efccb9f0f601");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public void testModifyCompkey() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Like generateCompKey, modifyCompkey takes three '|'-joined 32-character components.
			String result = ki
					.modifyCompkey("A000000000004622",
							"11111111111111111111111111111111|11111111111111111111111111111111|11111111111111111111111111111111");

			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	/**
	 * 测试摘要算法
	 * 
	 */
	public void testDigest() {
		System.out.print("testDigest start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The same input is hashed twice: SHA-1 must give 40 hex characters (160 bits) and MD5
			// must give 32 (128 bits).
			String result = ki
					.digest(IKms.SHA_1,
							"4142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A");

			assertEquals(result, "50F6FAC13593409792E02EC8D57C2702CA43FA7E");

			result = ki
					.digest(IKms.MD5,
							"4142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A");

			assertEquals(result, "25616647D1DC04F24EFE752BE369FD8F");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println("testDigest " + e.getMessage());

		} catch (Exception e) {
			// Unlike the other tests, any exception other than IKmsException fails this test.
			fail("testDigest " + e);
		}

	}

	/**
	 * 测试加密算法
	 * 
	 */
	public void testEncrypt() {
		System.out.print("testEncrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// An 18-character input is expected to give a 32-character result.
			String result = ki
					.encrypt("A000000000002422", IKms.DES_ECB, "083132333435363738");
			System.out.println(result);
			assertEquals(result, "EB5E1DCFA708FDEC412A6BC0D06A4EA7");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());

		}
	}

	/**
	 * 测试获取密钥
	 * 
	 */
	public void testgetkey() {
		System.out.print("testDecrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.getkey("A000000000002422");
			System.out.println(result);
			// The expected value is the one atestGenerateKey passes to generateKey, although under
			// a different identifier.
			assertEquals(result, "4061E28AF68BAB654171B37EA5DEAD0F");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println(" testDecrypt " + e.getMessage());
		}
	}

	/**
	 * 测试解密算法
	 * 
	 */
	public void testDecrypt() {
		System.out.print("testDecrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The input is the first 16 characters of testDeriveKey's expected output, and the
			// expected output is the data testDeriveKey starts from.
			String result = ki.decrypt("A000000000002422", IKms.DES_ECB, "A0F180047E2A3357");
			assertEquals(result, "1122334455667788");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println(" testDecrypt " + e.getMessage());
		}
	}

	/**
	 * 测试派生密钥
	 * 
	 */
	public void testDeriveKey() {
		System.out.print("testDeriveKey start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Deriving over 1122334455667788 should give 32 characters; testDecrypt turns their
			// first half, A0F180047E2A3357, back into 1122334455667788.
			String result = ki
					.deriveKey("A000000000002422", IKms.DES_ECB, "1122334455667788");
			assertEquals(result, "A0F180047E2A33575DC54F91F21439B5");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println(" testDeriveKey " + e.getMessage());
		}
	}

	/**
	 * 测试生成随机数
	 * 
	 */
	public void testGenerateRandom() {
		System.out.print("testGenerateRandom start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.generateRandom(8);
			// A request for 8 must come back as 16 characters, two per requested unit.
			assertEquals(result.length(), 16);
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println("testGenerateRandom " + e.getMessage());
		}
	}

	/**
	 * 测试签名
	 * 
	 */
	public void testSign() {
		System.out.print("testSign start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The MAC over 1122334455667788, with an all-zero last argument, must be 4A446D13, the
			// value testVerify checks.
			String result = ki.sign("A000000000002422", IKms.DES_MAC, "1122334455667788",
					"0000000000000000");
			assertEquals(result, "4A446D13");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println("testSign " + e.getMessage());
		}
	}

	/**
	 * 测试验证签名
	 * 
	 */
	public void testVerify() {
		System.out.print("testVerify start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Uses the same identifier, algorithm, data and trailing argument as testSign together
			// with its expected signature; "1" is the expected success reply.
			String result = ki.verify("A000000000002422", IKms.DES_MAC, "1122334455667788",
					"4A446D13", "0000000000000000");
			assertEquals(result, "1");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println("testVerify " + e.getMessage());
		}
	}

	/**
	 * 测试解密加密算法
	 * 
	 */
	public void testDecryptEncrypt() {
		System.out.print("testDecryptEncrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Decrypts and re-encrypts with the same identifier and DES_ECB on both sides, so the
			// output must equal the input.
			String result = ki.decryptEncrypt("A000000000002422", IKms.DES_ECB,
					"A000000000002422", IKms.DES_ECB, "1122334455667788");
			assertEquals(result, "1122334455667788");
			ki.disconn();

		} catch (IKmsException e) {
			System.out.println("testDecryptEncrypt " + e.getMessage());
		}
	}

	/*
	 * Test mutil Thread
	 */
	public void testMutilThread() {
		IKms ki = IKms.getInstance();
		int connectCount = 0;
		try {
			// Starts three MyThread instances two seconds apart before this thread enters the
			// connect loop.
			for (int i = 0; i < 3; i++) {
				MyThread t = new MyThread();
				t.start();
				Thread.sleep(2000);
			}

			// Repeats connect, a 100 ms pause and disconn up to MAXLOOP_TIME times; any exception
			// ends the loop without a report.
			while (connectCount < MAXLOOP_TIME) {
				ki.connect(Host, port);
				Thread.sleep(100);
				ki.disconn();
				System.out.print(connectCount++ + " connect \n");
			}

		} catch (Exception e) {

		}
	}

}
