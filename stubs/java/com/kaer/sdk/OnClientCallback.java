// Stand-in for the Kaer reader's closed SDK (it can't be had here): what its client reports to the app.
package com.kaer.sdk;

public interface OnClientCallback {
    void updateProgress(int progress);

    void onConnectChange(int status);

    void preExcute(long time);
}
