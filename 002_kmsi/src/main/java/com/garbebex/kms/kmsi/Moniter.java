/*
 * Runnable holding an IKms reference; its run method does nothing.
 */
package com.garbebex.kms.kmsi;

class Moniter implements Runnable {

	private IKms ki;

	public Moniter(IKms ki) {
		this.ki = ki;
	}

	public void run() {
	}
}
