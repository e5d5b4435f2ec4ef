/*
 * Thread looping forever over one WDkmsTest's calls in a fixed order, printing a count after each
 * pass.
 */
package com.garbebex.kms.kmsi;

public class MyThread extends Thread {
	/**
	 * Static, so one count spans all instances.
	 */
	static int i = 1;

	@Override
	public void run() {
		WDkmsTest t = new WDkmsTest();
		while (true) {
			t.testDigest();
			t.testEncrypt();
			t.testDecrypt();
			t.testDeriveKey();
			t.testGenerateRandom();
			t.testSign();
			t.testVerify();
			t.testDecryptEncrypt();
			System.out.print(i++ + "  " + "\n");

		}
	}

}
