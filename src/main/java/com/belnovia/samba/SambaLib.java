/*
 * Loads the pwresetjni native library at class initialization and declares passwReset.
 */
package com.belnovia.samba;

public class SambaLib {
	static {
		try {
			System.loadLibrary("pwresetjni");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static native int passwReset(PwResetInfo prInfo);
}
