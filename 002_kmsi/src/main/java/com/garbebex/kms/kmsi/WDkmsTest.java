/*
 * Exercises a remote key-management service through IKms against a live server: each test gets an
 * instance, connects to Host and port, makes one call, compares the returned string with a fixed
 * value and disconnects. An IKmsException is only printed, so a server error or unreachable host
 * still lets those tests pass. Several expected values link across tests, such as the MAC from
 * testSign that testVerify sends back. Methods prefixed atest are not picked up by JUnit 3 and run
 * only when called directly.
 */
package com.garbebex.kms.kmsi;

import junit.framework.TestCase;

public class WDkmsTest extends TestCase {
	/**
	 * Set with -Dkms.host to point at another server; the port stays fixed.
	 */
	static String Host = System.getProperty("kms.host", "10.0.73.14");
	static int port = 5050;
	/**
	 * Bound on connect/disconnect cycles in testMutilThread; at 100 ms per cycle the loop runs at
	 * least 10,000 s before counting out.
	 */
	static int MAXLOOP_TIME = 100000;
	
	/**
	 * Standalone entry point outside JUnit: one destroyKey call, then a sleep of 3,600,000 ms (one
	 * hour) that keeps the JVM running after the call returns.
	 */
	public static void main(String[] args) {
		try {
			System.out.print("testGenerateCompKey start\n");
			IKms ki = IKms.getInstance();
			try {
				ki.connect(Host, port);
				String result = ki.destroyKey("A000000000007201", "4");
				System.out.println("generateCompKey:" + result);
				ki.disconn();
			} catch (IKmsException e) {
				System.out.println(" testEncrypt " + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(3600000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void testDigest() {
		System.out.print("testDigest start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The same input is digested twice; the expected lengths, 40 characters for SHA_1 and
			// 32 for MD5, match 20- and 16-byte digests written as hex.
			String result = ki.digest(IKms.SHA_1,
					"4142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A");
			assertEquals(result, "50F6FAC13593409792E02EC8D57C2702CA43FA7E");
			result = ki.digest(IKms.MD5,
					"4142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A");
			assertEquals(result, "25616647D1DC04F24EFE752BE369FD8F");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println("testDigest " + e.getMessage());
		} catch (Exception e) {
			fail("testDigest " + e);
		}
	}

	public void testEncrypt() {
		System.out.print("testEncrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);

			String result = ki.encrypt("A000000000002422", IKms.DES_ECB,// encrypt
					"083132333435363738");
			System.out.println(result);
			assertEquals(result, "EB5E1DCFA708FDEC412A6BC0D06A4EA7");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}
	public void testgetkey() {
		System.out.print("testDecrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The expected value equals the second argument that atestGenerateKey passes to
			// generateKey.
			String result = ki.getkey("A000000000002422");
			System.out.println(result);
			assertEquals(result, "4061E28AF68BAB654171B37EA5DEAD0F");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testDecrypt " + e.getMessage());
		}
	}
	public void testDecrypt() {
		System.out.print("testDecrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The input is the first 16 characters of the value testDeriveKey expects, and the
			// expected output is the data testDeriveKey passes in, so the two tests check each
			// other under the same key and mode.
			String result = ki.decrypt("A000000000002422", IKms.DES_ECB, "A0F180047E2A3357");
			assertEquals(result, "1122334455667788");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testDecrypt " + e.getMessage());
		}
	}

	public void testDeriveKey() {
		System.out.print("testDeriveKey start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// 16 characters in, 32 expected back; the first half is the value that testDecrypt
			// turns back into this input.
			String result = ki.deriveKey("A000000000002422", IKms.DES_ECB, "1122334455667788");
			assertEquals(result, "A0F180047E2A33575DC54F91F21439B5");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testDeriveKey " + e.getMessage());
		}
	}

	public void testGenerateRandom() {
		System.out.print("testGenerateRandom start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Only the length can be checked because the value changes per call: argument 8 gives
			// 16 characters, two per unit requested.
			String result = ki.generateRandom(8);
			assertEquals(result.length(), 16);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println("testGenerateRandom " + e.getMessage());
		}
	}

	public void testSign() {
		System.out.print("testSign start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The 8-character result is what testVerify passes back with the same key, mode, data
			// and zero-filled last argument.
			String result = ki.sign("A000000000002422", IKms.DES_MAC, "1122334455667788", "0000000000000000");
			assertEquals(result, "4A446D13");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println("testSign " + e.getMessage());
		}
	}

	public void testVerify() {
		System.out.print("testVerify start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.verify("A000000000002422", IKms.DES_MAC, "1122334455667788", "4A446D13", "0000000000000000");
			// "1" is the answer this test expects for the matching MAC taken from testSign.
			assertEquals(result, "1");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println("testVerify " + e.getMessage());
		}
	}

	public void testDecryptEncrypt() {
		System.out.print("testDecryptEncrypt start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Decrypting and then encrypting under the same key and mode must return the data
			// unchanged, which is why the expected value equals the last argument.
			String result = ki.decryptEncrypt("A000000000002422", IKms.DES_ECB, "A000000000002422", IKms.DES_ECB, "1122334455667788");
			assertEquals(result, "1122334455667788");
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println("testDecryptEncrypt " + e.getMessage());
		}
	}

	/**
	 * Starts three MyThread instances 2 s apart, then connects and disconnects MAXLOOP_TIME times,
	 * or until an exception, which is swallowed.
	 */
	public void testMutilThread() {
		IKms ki = IKms.getInstance();
		int count = 0;

		try {
			for (int i = 0; i < 3; i++) {
				MyThread t = new MyThread();
				t.start();
				// The 2 s pause spaces out the three MyThread starts, so the loop below begins
				// about 6 s into the test.
				Thread.sleep(2 * 1000);
			}
			while (count < MAXLOOP_TIME) {
				ki.connect(Host, port);
				Thread.sleep(100);
				ki.disconn();
				// Post-increment prints the count before adding one, so the output starts at 0.
				System.out.print(count++ + " connect \n");
			}
		} catch (Exception e) {
		}
	}
	
	public  void atestGenerateCompKey() {
		System.out.print("testGenerateCompKey start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// The three components go in as one string joined by |.
			String result = ki.generateCompKey("A000000000000000",
					"00112233445566778899AABBCCDDEEFF|"
					+ "FFEEDDCCBBAA99887766554433221100|"
					+ "4433221100FFEEDDCCBBAA9988776655");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}
	public  void atestImportrsa() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Eight |-separated hex fields follow the identifier.
			String result = ki.importrsa("A000000000000000",
			"00A3079A90DF0DFD72AC090CCC2A78B87413133E40759C98FAF8204F358A0B263C6770E783A93B6971B73779D2717BE83477CF"
			+"|03"
			+"|6CAFBC6094B3FE4C72B0B332C6FB25A2B76229804E6865FCA45A74DF0F8FB8413B52C0D0E53D9B590FF19BE79F49DD21E5EB"
			+"|00CF2035028B9D869840B41666B42E92EA0DA3B43204B5CFCE91"
			+"|00C97FB1F027F453F6341233EAAAD1D9353F6C42D08866B1D05F"
			+"|008A1578AC5D13AF102B22B999CD7461F15E6D22CC0323DFDF0B"
			+"|008655214AC54D8D4ECD6177F1C73690CE2A482C8B0599CBE03F"
			+"|0083EFEFB8A9A40D1DB6ED98AD84ED1335DCC108F322D057CF8D");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}
	public  void atestGenerateKey() {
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

	public  void atestGeneratersa() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			// Both the size and the |-joined pair of labels are passed as strings.
			String result = ki.generatersa("1024","private|public");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}
	
	/**
	 * Named test, so unlike the atest methods this one runs with the suite and calls destroyKey
	 * each time.
	 */
	public void testDestroyKey() {
		System.out.print("testImportrsa start\n");
		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
			String result = ki.destroyKey("A000000000003567","1");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}

	public  void atestQuerypublickey() {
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
			String result = ki.modifykey("A000000000003567","40a68beceae6133611c1efccb9f0f601");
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
			// Three equal-length components joined by |, the same layout atestGenerateCompKey
			// uses.
			String result = ki.modifyCompkey("A000000000004622",
			  "11111111111111111111111111111111|11111111111111111111111111111111|11111111111111111111111111111111");
			System.out.println("generateCompKey:" + result);
			ki.disconn();
		} catch (IKmsException e) {
			System.out.println(" testEncrypt " + e.getMessage());
		}
	}
}
