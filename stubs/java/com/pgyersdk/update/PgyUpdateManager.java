// Stand-in for the Pgyer update service, which can't be had here: register only records and logs that the
// update check is registered.
package com.pgyersdk.update;

import android.util.Log;

public class PgyUpdateManager {
    public static int registrations = 0;

    public static class Builder {
        public void register() {
            registrations++;
            Log.i("PgyUpdateManager", "update check registered (" + registrations + ")");
        }
    }
}
