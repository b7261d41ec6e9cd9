package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.bmob.minisdk.requestmanager.RequestManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in (stub.backend.BackendServer) for tests: one server per JVM on 127.0.0.1.
 * It is loaded by the system class loader, outside Robolectric's sandbox, so every test class
 * shares it and its H2 and timing code run uninstrumented; calls into it go through reflection.
 */
public final class Backend {
    private Backend() {
    }

    /**
     * Starts the server once per JVM, points the SDK at it (property cmob.api.url) and returns its
     * URL. Under Maven the pom reserves the port and sets cmob.api.url before any test runs, so the
     * SDK's base URL is right whichever test loads it first; elsewhere a free port is taken. The SDK's process-wide RequestManager is dropped, as in a new process, so the next call
     * runs /secret and /init again with this test's Application.
     */
    public static String start() {
        String url = (String) call("startOnce");
        System.setProperty("cmob.api.url", url);
        try {
            Field instance = RequestManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            RequestManager manager = (RequestManager) instance.get(null);
            if (manager != null) {
                manager.getRequestQueue().stop();
                instance.set(null, null);
            }
            Field state = RequestManager.class.getDeclaredField("state");
            state.setAccessible(true);
            state.set(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    /** Idles the main looper until cond holds; fails after 15 s. */
    public static void await(BooleanSupplier cond) {
        // counted in sleeps: the sandbox's clock stands still while the looper is paused
        for (int waited = 0; ; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (waited > 15_000) {
                fail("no answer from the backend within 15 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Marks a payment order paid, as the payment provider's notice would. */
    public static void markOrderPaid(String outTradeNo) {
        call("markOrderPaid", outTradeNo);
    }

    /** The last SMS code the backend sent to this phone number, or null. */
    public static String lastSmsCode(String mobilePhoneNumber) {
        return (String) call("lastSmsCode", mobilePhoneNumber);
    }

    private static Object call(String name, String... args) {
        try {
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stub.backend.BackendServer");
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method method = server.getMethod(name, types);
            return method.invoke(null, (Object[]) args);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: " + name, e);
        }
    }
}
