/*
 * Static environment checks: emulator detection by build fingerprint, plus two flags that always
 * return false.
 */
package com.seltevo.tukuoroclient;

@SuppressWarnings("UnusedDeclaration")
public class Environment {

    public static boolean IsEmulator()
    {
        return android.os.Build.FINGERPRINT.startsWith("generic");
    }

    public static boolean IsDev()
    {
        return false;
    }

    public static boolean AnalyticsDryRun()
    {
        return false;
    }

}
