package com.evberia.plugin.cardreader;

import com.evberia.plugin.cardreader.strategy.CardReaderBluetoothAdapter;
import com.evberia.plugin.cardreader.strategy.kaer.KTBluetoothReadCarderImpl;
import com.evberia.plugin.cardreader.strategy.pelvobex.SYDBluetoothReadCarderImpl;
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
    /** The other makes' strategies, each made at its first connect and kept for the module's life. */
    private CardReaderBluetoothAdapter kaer;
    private CardReaderBluetoothAdapter senter;
    private CardReaderBluetoothAdapter syd;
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

    /** The make comes from the reader's Bluetooth name: "KT…" Kaer, "ST…" Senter, "SYD…" SYD, any other Sunrise. */
    @ReactMethod
    public void connect(ReadableMap payload, Promise promise) {
        String name = payload.getString("name");
        if (name.startsWith("KT")) {
            reader = kaer = kaer != null ? kaer : new KTBluetoothReadCarderImpl(reactContext);
        } else if (name.startsWith("ST")) {
            reader = senter = senter != null ? senter : new STBluetoothReadCarderImpl(reactContext);
        } else if (name.startsWith("SYD")) {
            reader = syd = syd != null ? syd : new SYDBluetoothReadCarderImpl(reactContext);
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
