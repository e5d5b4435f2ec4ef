/*
 * Declares a class with no fields or methods.
 */
package com.garbebex.kms.kmsi;

public class WDkmsThreadsTest {
}
