/*
 * Connects one IKms instance on the main thread and hands it, already connected, to a single
 * Service thread; if connect throws, the stack trace is printed and the thread still starts. Main
 * then sleeps 36,000,000 ms (ten hours).
 */
package com.garbebex.kms.kmsi;

public class WDkmsThreadsTest {

	public static void main(String[] args) {
		String Host = System.getProperty("kms.host", "10.0.73.92");
		int port = 5050;

		int MAXLOOP_TIME = 100000;

		IKms ki = IKms.getInstance();
		try {
			ki.connect(Host, port);
		} catch (IKmsException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < 1; i++) {
			new Thread(new Service(ki, i)).start();
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>finish");
		
		try {
			Thread.sleep(3600*10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
