/*
 * Runnable that calls encrypt once on the IKms it was given with fixed DES_ECB arguments, printing
 * the result.
 */
package com.garbebex.kms.kmsi;

class T implements Runnable {
	private IKms ki = null;

	public T(IKms ki) {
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
