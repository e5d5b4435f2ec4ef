/*
 * Runs the eight WDkmsTest checks in a fixed order on its own thread, repeating them with no end
 * condition.
 */
package com.garbebex.kms.kmsi;

public class  MyThread extends Thread {
    @Override
    public void run() {
        WDkmsTest t = new WDkmsTest();
        while(true)
        {
            t.testDigest();
            t.testEncrypt();
            t.testDecrypt();
            t.testDeriveKey();
            t.testGenerateRandom();
            t.testSign();
            t.testVerify();
            t.testDecryptEncrypt();
        }
    }
}
