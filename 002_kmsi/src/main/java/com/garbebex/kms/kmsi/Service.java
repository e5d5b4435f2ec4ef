/*
 * Runnable that makes one DES_ECB encrypt call through a given IKms, prints the result or error
 * tagged with its index, then sleeps.
 */
package com.garbebex.kms.kmsi;

class Service implements Runnable {

	private IKms ki;
	private int index = 0;

	public Service(IKms ki, int index) {
		this.ki = ki;
		this.index = index;
	}

	public void run() {
		
			try {
				String str = ki.encrypt("A000000000002422", IKms.DES_ECB,
						"083132333435363738");
				System.out.println("Service" + index + ":" + str);
			} catch (Exception e) {
				System.out.println("Service" + index + ":errors");
				e.printStackTrace();
			}
			try {
				// 1000 * 3 gives a 3000 ms pause.
				Thread.sleep(1000 * 3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
}
