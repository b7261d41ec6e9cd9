/*
 * Drives the More page end to end against the test backend. The main screen's more button starts
 * MoreBookActivity, and its web view loads a backend page. The test scrapes the APK link from that
 * page and gives it to the web view's download listener, as a tap on the link would. It then plays
 * out the install-permission round trip, first a cancelled settings visit and then a granted one.
 * Last, it checks that the downloaded file, which must not be empty, is handed to the package
 * installer.
 */
package com.pelvivia.xy.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.R;

import im.delight.android.webview.AdvancedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class MoreBookActivityTest {

    @Test
    public void morePageOffersAnApkThatIsDownloadedAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String backend = Backend.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.more_btn).performClick();
        // The more button's intent is captured rather than followed, then replayed into a
        // separately built MoreBookActivity.
        Intent more = shadowOf(main).getNextStartedActivity();
        MoreBookActivity activity = Robolectric.buildActivity(MoreBookActivity.class, more).setup().get();

        AdvancedWebView web = activity.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(backend + "/pages/"));

        // the user taps the page's APK link: the web view hands the download on
        String html;
        try (InputStream in = new URL(page).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as a single token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"([^\"]+\\.apk)\"").matcher(html);
        assertTrue(link.find());
        // Resolving against the page URL turns a relative href into an absolute link on the same
        // backend.
        String apk = new URL(new URL(page), link.group(1)).toString();
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "Mozilla/5.0", "", "application/vnd.android.package-archive", 0);

        // Android 8+: the app first asks for the right to install apps
        final Intent[] ask = new Intent[1];
        // getNextStartedActivityForResult removes each intent it returns, so the first settings
        // intent is kept in the one-element array, which the lambda may write to where a local
        // variable could not be reassigned.
        Backend.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.intent.getAction())) {
                ask[0] = next.intent;
            }
            return ask[0] != null;
        });
        // back without the right: the settings are not opened again
        shadowOf(activity).receiveResult(ask[0], Activity.RESULT_CANCELED, null);
        // Drains every activity started after the cancel and checks that none of them reopens the
        // install-permission settings.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.intent.getAction());
        }
        // Install permission is granted before the OK result arrives, so the activity's next step
        // finds it allowed and starts the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask[0], Activity.RESULT_OK, null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertTrue(file.length() > 0);
    }
}
