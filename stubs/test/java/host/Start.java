// Stand-in for Android's launcher and for the native game that drives BiteNativeActivity.
// Run: mvn -q test -Dtest=Start -Dscript=FILE [-Daccount=NAME]
// It starts the manifest's launcher activity, follows the activities it starts until the game is
// resumed, then calls the game's methods as the script's lines say, the way the native game does
// through JNI. It answers the Play Games sign-in screen as a player would: with the account NAME,
// or cancelled when none is given.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.garratro.bite.BiteNativeActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    /** The account that answers the sign-in screen; null cancels it. */
    public static String account = System.getProperty("account");
    /** Every intent that the app started, in order. */
    public static final List<Intent> started = new ArrayList<>();
    public static ActivityController<? extends Activity> controller;
    static int s_iDialogs;
    static final ExecutorService s_Game = Executors.newSingleThreadExecutor();

    /** Starts the manifest's launcher activity as Android would and follows it into the game. */
    public static BiteNativeActivity launch() throws InterruptedException
    {
        started.clear();
        ShadowBiteGlue.calls.clear();
        s_iDialogs = 0;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(intent);
    }

    /** Builds the activity that intent names and each one it starts, until the game runs. */
    public static BiteNativeActivity follow(Intent intent) throws InterruptedException
    {
        while (true)
        {
            System.out.println("start " + intent);
            try
            {
                controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            int iSeen = started.size();
            settle();
            if (controller.get() instanceof BiteNativeActivity)
            {
                return (BiteNativeActivity) controller.get();
            }
            intent = started.get(iSeen);
        }
    }

    /** The intent that the app started last. */
    public static Intent lastStarted()
    {
        return started.get(started.size() - 1);
    }

    /** Pauses and resumes the activity, as Android does when the player leaves and comes back. */
    public static void resume() throws InterruptedException
    {
        controller.pause().resume();
        settle();
    }

    /** Runs the main looper and the background work until the activity is idle again. */
    public static void settle() throws InterruptedException
    {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        idleUntil(mark);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    /** Runs the main looper until done is done, for 20 s at most. */
    static void idleUntil(Future<?> done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            Thread.sleep(1);
        } while (!done.isDone() && System.currentTimeMillis() < end);
    }

    /** Runs call on the game's own thread, as the native game calls through JNI, then settles. */
    public static <T> T onGameThread(Callable<T> call) throws Exception
    {
        Future<T> result = s_Game.submit(call);
        idleUntil(result);
        settle();
        return result.get(1, TimeUnit.MILLISECONDS);
    }

    public static void onGameThread(Runnable call) throws Exception
    {
        onGameThread(Executors.callable(call));
    }

    static void drain()
    {
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult r;
        while ((r = shadow.getNextStartedActivityForResult()) != null)
        {
            started.add(r.intent);
            System.out.println("app starts " + r.intent + (r.intent.getExtras() != null ? " " + r.intent.getExtras() : ""));
            if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(r.intent.getAction()))
            {
                Intent data = account == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
                System.out.println("player answers the sign-in screen: " + (account == null ? "cancelled" : account));
                shadow.callOnActivityResult(r.requestCode, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; s_iDialogs < dialogs.size(); s_iDialogs++)
        {
            Dialog d = dialogs.get(s_iDialogs);
            System.out.println("app shows " + d.getClass().getSimpleName()
                + (d instanceof AlertDialog ? " \"" + shadowOf((AlertDialog) d).getMessage() + "\"" : ""));
        }
    }

    @Test
    public void run() throws Exception
    {
        BiteNativeActivity activity = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8))
        {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty())
            {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("resume"))
            {
                resume();
                continue;
            }
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Method method = find(words[0], args.length);
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                values[i] = convert(types[i], types[i] == String[].class ? Arrays.copyOfRange(args, i, args.length) : new String[] {args[i]});
            }
            BiteNativeActivity game = activity;
            Object result = onGameThread(() -> method.invoke(game, values));
            System.out.println("= " + (method.getReturnType() == void.class ? "(void)" : result));
            if (activity.isFinishing() && !started.isEmpty() && lastStarted().getComponent() != null)
            {
                activity = follow(lastStarted());
            }
        }
    }

    static Method find(String name, int iArgs)
    {
        for (Class<?> c = BiteNativeActivity.class; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                Class<?>[] t = m.getParameterTypes();
                if (m.getName().equals(name) && (t.length == iArgs || (t.length > 0 && t[t.length - 1] == String[].class && iArgs >= t.length - 1)))
                {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + iArgs + " arguments");
    }

    static Object convert(Class<?> type, String[] words)
    {
        String w = words[0];
        if (type == String[].class) return words;
        if (type == int.class) return Integer.parseInt(w);
        if (type == long.class) return Long.parseLong(w);
        if (type == float.class) return Float.parseFloat(w);
        if (type == boolean.class) return Boolean.parseBoolean(w);
        if (type == byte[].class) return w.getBytes(StandardCharsets.UTF_8);
        return w;
    }
}
