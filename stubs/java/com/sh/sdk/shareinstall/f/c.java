// Stand-in for the ShareInstall SDK's install-parameters callback (a(String) = onGetInstallFinish).
package com.sh.sdk.shareinstall.f;

public interface c {
    void a(String info);
}
