// Stand-in for Android's NativeActivity start-up, which Robolectric can't run: onCreate goes
// straight to Activity.onCreate, since the native game is not loaded here.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private Activity m_Activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        reflector(ActivityReflector.class, m_Activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
