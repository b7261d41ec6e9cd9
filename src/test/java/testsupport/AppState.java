package testsupport;

import java.lang.reflect.Field;

/**
 * The app keeps process-wide statics (the first context's preferences, the storage root, the last
 * toast). Robolectric gives every test a new Application in the same class loader, so a test class
 * drops them after each test (and before its first), as a new process would start without them.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        clear("com.pelvivia.xy.main.common.PrefsUtil", "prefs");
        clear("com.pelvivia.xy.main.common.FileUtil", "rootDir");
        clear("com.pelvivia.xy.main.common.ToastUtil", "currentToast");
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
