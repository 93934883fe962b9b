package com.garratro.bite;

/**
 * Holds the app's licence public key, which the billing helper uses.
 */
public class BiteDownloaderService
{
    // The key is not in the source.
    private static final String BASE64_PUBLIC_KEY = "";

    public static String Key()
    {
        return BASE64_PUBLIC_KEY;
    }
}
