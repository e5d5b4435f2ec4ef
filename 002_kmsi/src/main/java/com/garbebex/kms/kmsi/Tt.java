/*
 * Runnable that encrypts fixed arguments with DES_ECB through its given IKms, printing the result
 * or any stack trace.
 */
package com.garbebex.kms.kmsi;

class Tt implements Runnable {
	private IKms ki = null;

	public Tt(IKms ki) {
		this.ki = ki;
	}

	public void run() {
		try {
			String result = ki.encrypt("A000000000007581", IKms.DES_ECB,
					"01820091000000000182009100000000");

			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
