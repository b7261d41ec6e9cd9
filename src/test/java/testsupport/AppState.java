package testsupport;

import java.lang.reflect.Field;

import cn.bmob.minisdk.requestmanager.RequestManager;

/**
 * The app keeps process-wide statics (the first context's preferences, the storage root, the last
 * toast, the SDK's request manager with its context and init state). Robolectric gives every test a
 * new Application in the same class loader, so a test class drops them after each test (and before
 * its first), as a new process would start without them.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        clear("com.pelvivia.xy.main.common.PrefsUtil", "prefs");
        clear("com.pelvivia.xy.main.common.FileUtil", "rootDir");
        clear("com.pelvivia.xy.main.common.ToastUtil", "currentToast");
        // the last test's requests are dropped, so no late answer reaches its screens and calls the
        // SDK again with that test's context
        RequestManager manager = (RequestManager) get("cn.bmob.minisdk.requestmanager.RequestManager", "instance");
        if (manager != null) {
            manager.getRequestQueue().cancelAll(request -> true);
        }
        clear("cn.bmob.minisdk.requestmanager.RequestManager", "instance");
        set("cn.bmob.minisdk.requestmanager.RequestManager", "state", 0);
    }

    private static Object get(String className, String fieldName) {
        try {
            return field(className, fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(String className, String fieldName) {
        set(className, fieldName, null);
    }

    private static void set(String className, String fieldName, Object value) {
        try {
            field(className, fieldName).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
