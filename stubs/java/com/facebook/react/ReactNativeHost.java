// Stand-in for React Native's host: holds the packages the Application lists.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Unlike React Native's host, it builds no ReactInstanceManager, only packages.
 */
public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    public List<ReactPackage> getPackageList() {
        return getPackages();
    }
}
