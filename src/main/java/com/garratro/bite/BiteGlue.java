package com.garratro.bite;

/**
 * The Java face of the native game: the library "game", loaded by BiteNativeActivity, implements
 * these methods and receives through them the results of the calls it made to the activity.
 */
class BiteGlue
{
    static native void RequestOffersComplete(int iError);

    static native void PurchaseComplete(String strSKU, int iError);

    static native void PurchaseFailed(String strSKU, int iError);

    static native void OnCloudRead(String strFilename, int iError, byte[] data);

    static native void OnCloudWrite(String strFilename, int iError);

    static native void OnCloudExists(String strFilename, int iError);

    static native void OnCloudList(String strFilter, int iError, Object[] names, Object[] descriptions);

    static native void OnCloudDelete(String strFilename, int iError);

    static native void OnSignedIn();

    static native void OnSignedOut();

    static native void SetInternetTime(long utcTimeMs);
}
