package com.evberia.plugin.cardreader;

import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.evberia.plugin.cardreader.strategy.kaer.KTBluetoothReadCarderImpl;
import com.evberia.plugin.cardreader.strategy.senter.STBluetoothReadCarderImpl;
import com.evberia.plugin.cardreader.strategy.sunrise.SRBluetoothCardReaderImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * Hands each call to the strategy of the reader's make. Results come back as "CardReader/..."
 * events through PluginManager.
 */
public class RNCardReaderModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /** The only strategy that scans; also the make used before any connect. */
    private final CardReaderBluetoothAdapter sunrise;
    /** The make of the last connect. */
    private CardReaderBluetoothAdapter reader;

    public RNCardReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        PluginManager.setContext("CardReader", reactContext);
        sunrise = new SRBluetoothCardReaderImpl(reactContext);
        reader = sunrise;
    }

    @Override
    public String getName() {
        return "RNCardReader";
    }

    @ReactMethod
    public void scan(ReadableMap payload, Promise promise) {
        sunrise.scan(payload, promise);
    }

    /** The make comes from the reader's Bluetooth name: "KT…" Kaer, "ST…" Senter, any other Sunrise. */
    @ReactMethod
    public void connect(ReadableMap payload, Promise promise) {
        String name = payload.getString("name");
        if (name.startsWith("KT")) {
            reader = new KTBluetoothReadCarderImpl(reactContext);
        } else if (name.startsWith("ST")) {
            reader = new STBluetoothReadCarderImpl(reactContext);
        } else {
            reader = sunrise;
        }
        reader.connect(payload, promise);
    }

    @ReactMethod
    public void readIdCard(ReadableMap payload, Promise promise) {
        reader.readIdCard(payload, promise);
    }

    @ReactMethod
    public void readSimIccid(ReadableMap payload, Promise promise) {
        reader.readSimIccid(payload, promise);
    }

    @ReactMethod
    public void writeSimCard(ReadableMap payload, Promise promise) {
        reader.writeSimCard(payload, promise);
    }
}
