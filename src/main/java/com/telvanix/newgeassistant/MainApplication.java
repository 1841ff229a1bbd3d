/*
 * Starts the React Native app. It builds one ReactNativeHost with developer support off and
 * registers the location, face and card-reader native packages, so JavaScript can reach their
 * modules through the bridge. getReactNativeHost hands back that same host each time.
 */
package com.telvanix.newgeassistant;

import android.app.Application;

import com.evberia.plugin.cardreader.RNCardReaderPackage;
import com.evberia.plugin.facepp.RNFaceppPackage;
import com.evberia.plugin.location.RNLocationPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Made once with the application, so every caller of getReactNativeHost shares one host and one
   * package list.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
              new RNLocationPackage(),
              new RNFaceppPackage(),
              new RNCardReaderPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
