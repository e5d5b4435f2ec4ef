/*
 * Connects to the key service through the IKms singleton, decrypts one fixed hex value with DES in
 * ECB mode, and prints the result and whether it matches an expected hex string. It then
 * disconnects, tears down all pools, and repeats the same connect, decrypt, check and disconnect
 * sequence to exercise a reconnection. Any exception ends the run and prints the text from
 * getFailResultWithErrorCode.
 */
package com.garbebex.kms.kmsi;

public class Test {

	public static void main(String[] args) {

		IKms ki = IKms.getInstance();
		try {
			// The kms.host system property overrides the built-in default host.
			ki.connect(System.getProperty("kms.host", "10.0.73.109"), 5050, 3000,"10.0.73.109");
			String str = ki.decrypt("A000000000006887", IKms.DES_ECB, "0000000000000000","10.0.73.109");
			System.out.println("10.0.73.109"+"\ufffd\ufffd\ufffd\u073d\ufffd\ufffd"+str);
			// The comparison ignores case, so upper- or lowercase hex output both count as a
			// match.
			if("D9D0A4015D7AFCF1".equalsIgnoreCase(str)) {
				System.out.println("10.0.73.109"+"\ufffd\ufffd\ufffd\u0733\u0279\ufffd");
			}
			
			ki.disconn("10.0.73.109");
			System.out.println("===================================="+"10.0.73.109"+"\ufffd\u0631\ufffd");
			// Runs between the two rounds, so the second connect follows a full pool teardown.
			IKms.destoryAllPool();

			//重连
			ki.connect(System.getProperty("kms.host", "10.0.73.109"), 5050, 3000,"10.0.73.109");
			str = ki.decrypt("A000000000006887", IKms.DES_ECB, "0000000000000000","10.0.73.109");
			System.out.println("10.0.73.109"+"\ufffd\ufffd\ufffd\u073d\ufffd\ufffd"+str);
			if("D9D0A4015D7AFCF1".equalsIgnoreCase(str)) {
				System.out.println("10.0.73.109"+"\ufffd\ufffd\ufffd\u0733\u0279\ufffd");
			}
			ki.disconn("10.0.73.109");
			System.out.println("===================================="+"10.0.73.109"+"\ufffd\u0631\ufffd");

		} catch (IKmsException e) {
			// A failure in the first round skips the reconnection round entirely.
			System.out.println(ki.getFailResultWithErrorCode(e.getMessage()));
		} catch (Exception e) {
			System.out.println(ki.getFailResultWithErrorCode(e.getMessage()));
		}

	}

}
