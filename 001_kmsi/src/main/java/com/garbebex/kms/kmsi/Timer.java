/*
 * Sleeps 60 seconds per loop and then logs an increasing counter, giving a marker for each elapsed
 * minute until the process ends.
 */
package com.garbebex.kms.kmsi;

import org.apache.log4j.Logger;

class Timer implements Runnable {
	
	Logger logger = Logger.getLogger(Timer.class);
	int index = 1;
	@Override
	public void run() {
		while(true){
			try {
				Thread.sleep(1000 * 60);//1分钟的休眠
				logger.info("Timer===========\ufffd\u047e\ufffd\ufffd\ufffd"+(index++)+"\ufffd\ufffd\ufffd\ufffd");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
