package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.listener.SaveListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.LoginActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The steps the screen tests share: the app against the backend stand-in, the next screen, logging in. */
public final class Screens {
    private Screens() {
    }

    /** The backend stand-in, the app without the last test's statics, and the download service the store tab connects to. */
    public static MyApplication start() {
        Backend.start();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        AppState.reset();
        Intent service = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(service));
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started last, which must be of the given class, created. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static String text(Object activityOrView, int id) {
        View view = activityOrView instanceof Activity ? ((Activity) activityOrView).findViewById(id)
                : ((View) activityOrView).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    public static void awaitToast(String text) {
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the latest dialog is a MaterialDialog with this title, and returns it. */
    public static MaterialDialog awaitDialog(String title) {
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs a save against the backend and waits until it succeeds. */
    public static void awaitSaved(Consumer<SaveListener> save) {
        final AtomicReference<String> done = new AtomicReference<>();
        save.accept(new SaveListener() {
            @Override
            public void onSuccess() {
                done.set("ok");
            }

            @Override
            public void onFailure(int code, String msg) {
                done.set(code + msg);
            }
        });
        Backend.await(() -> done.get() != null);
        assertEquals("ok", done.get());
    }

    /** The user made on the server as the SDK makes one, then logged out. */
    public static void signUp(CmobUser user) {
        awaitSaved(listener -> user.signUp(RuntimeEnvironment.getApplication(), listener));
        CmobUser.logOut(RuntimeEnvironment.getApplication());
    }

    /** The home screen, on its settings ("mine") tab. */
    public static MainActivity mainOnSettingsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_layout).performClick();
        idle();
        return main;
    }

    public static View settingsTab(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag("setting").getView();
    }

    /** Logs in on the login screen started last. */
    public static LoginActivity logIn(String name, String password) {
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_account)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        awaitToast("登录成功");
        return login;
    }

    /** Logs in through the login screen started from the settings tab's account row, which gets its answer. */
    public static void logInFromSettingsTab(MainActivity main, String name, String password) {
        settingsTab(main).findViewById(R.id.row_username).performClick();
        LoginActivity login = logIn(name, password);
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, new Intent());
    }
}
