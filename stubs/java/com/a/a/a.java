// Stand-in for an unnamed third-party SDK (shortened to com.a.a) that the app initialises with
// a(Application) at start; it has no job to do here.
package com.a.a;

import android.app.Application;

public class a {
    public static void a(Application application) {
    }
}
