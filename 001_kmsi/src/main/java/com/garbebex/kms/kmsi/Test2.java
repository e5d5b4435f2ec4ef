/*
 * Connects once and starts a background Timer thread that logs every minute. It then sleeps one
 * minute and decrypts the same fixed value twice, one second apart, over that one connection. Each
 * result is logged along with whether it matches an expected hex value, so the test shows whether
 * the connection still works after an idle period.
 */
package com.garbebex.kms.kmsi;

import org.apache.log4j.Logger;

public class Test2 {

    static Logger logger = Logger.getLogger(Test2.class);
	
	public static void main(String[] args) {

		IKms ki = IKms.getInstance();
		try {
			ki.connect(System.getProperty("kms.host", "10.0.73.109"), 5050, 3000,"10.0.73.109");
			
			try {				
				// Timer loops forever and the thread is not marked daemon, so the process keeps
				// running after main returns.
				new Thread(new Timer()).start();
				logger.info("Test2\ufffd\ufffd\u02bc\ufffd\u0234\ufffd================");
				// 1000 * 60 * 1 = 60000 ms, one minute of idle time before the first decrypt.
				Thread.sleep(1000 * 60 * 1);
				logger.info("Test2\ufffd\u0234\ufffd\ufffd\ufffd\ufffd================");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			String str = ki.decrypt("A000000000006685", IKms.DES_ECB, "0000000000000000","10.0.73.109");
		    logger.info("\ufffd\ufffd\ufffd\u073d\ufffd\ufffd"+str);
			
		    if("D9D0A4015D7AFCF1".equalsIgnoreCase(str)) {
				logger.info("10.0.73.109"+"\ufffd\ufffd\ufffd\u0733\u0279\ufffd");
			}

			try {
				Thread.sleep(1000 * 1 * 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
            str = ki.decrypt("A000000000006685", IKms.DES_ECB, "0000000000000000","10.0.73.109");		    
		    logger.info("\ufffd\ufffd\ufffd\u073d\ufffd\ufffd2\ufffd\ufffd"+str);
		    if("D9D0A4015D7AFCF1".equalsIgnoreCase(str)) {
				logger.info("10.0.73.109"+"\ufffd\ufffd\ufffd\u0733\u0279\ufffd");
			}

			ki.disconn("10.0.73.109");

		} catch (IKmsException e) {
			e.printStackTrace();
		}
	}
	
	
}
