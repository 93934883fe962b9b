// Stand-in for the native game library "game" (not rebuilt here): it receives the BiteGlue calls
// that the library implements on a device, prints each one and keeps them in order for the tests.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garratro.bite.BiteGlue")
public class ShadowBiteGlue
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void call(String name, Object... args)
    {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            Object a = args[i];
            sb.append(i > 0 ? ", " : "").append(a instanceof byte[] ? new String((byte[]) a, StandardCharsets.UTF_8) + " [" + ((byte[]) a).length + "]"
                : a instanceof Object[] ? Arrays.toString((Object[]) a) : String.valueOf(a));
        }
        String s = sb.append(')').toString();
        calls.add(s);
        System.out.println("engine <- " + s);
    }

    @Implementation
    protected static void RequestOffersComplete(int iError) { call("RequestOffersComplete", iError); }

    @Implementation
    protected static void PurchaseComplete(String sku, int iError) { call("PurchaseComplete", sku, iError); }

    @Implementation
    protected static void PurchaseFailed(String sku, int iError) { call("PurchaseFailed", sku, iError); }

    @Implementation
    protected static void OnCloudRead(String name, int iError, byte[] data) { call("OnCloudRead", name, iError, data); }

    @Implementation
    protected static void OnCloudWrite(String name, int iError) { call("OnCloudWrite", name, iError); }

    @Implementation
    protected static void OnCloudExists(String name, int iError) { call("OnCloudExists", name, iError); }

    @Implementation
    protected static void OnCloudList(String filter, int iError, Object[] names, Object[] descriptions) { call("OnCloudList", filter, iError, names, descriptions); }

    @Implementation
    protected static void OnCloudDelete(String name, int iError) { call("OnCloudDelete", name, iError); }

    @Implementation
    protected static void OnSignedIn() { call("OnSignedIn"); }

    @Implementation
    protected static void OnSignedOut() { call("OnSignedOut"); }

    @Implementation
    protected static void SetInternetTime(long utcTimeMs) { call("SetInternetTime", utcTimeMs); }
}
