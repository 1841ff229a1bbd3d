/*
 * Runs the inherited CardReaderJobs against the reader SR-0001 and adds two scan cases. In the
 * first, a nameless bonded device is registered and a reader is then announced through JsConsole
 * while the scan runs. That reader must come back as the first readerList entry of an append event
 * on CardReader/scan. In the second, a shadow makes startDiscovery return false, and the scan must
 * answer code 400 with its error text.
 */
package com.evberia.plugin.cardreader.strategy.sunrise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.evberia.plugin.cardreader.CardReaderJobs;
import com.facebook.react.JsConsole;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;

public class SRBluetoothCardReaderImplTest extends CardReaderJobs {
    @Override
    protected String readerName() {
        return "SR-0001";
    }

    @Override
    protected String refusedWriteMessage() {
        return "此卡为成卡，无需写入";
    }

    @Test
    public void scanReportsAReaderThatComesIntoRange() throws Exception {
        // a bonded device that reports no name is no reason to stop
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:99")));
        module.scan(map(), PROMISE);
        JsConsole.reader("HOD-0002", ADDRESS);
        JSONObject found = await("CardReader/scan");
        assertEquals("200", found.getString("code"));
        JSONObject data = found.getJSONObject("data");
        assertEquals("append", data.getString("type"));
        JSONObject reader = data.getJSONArray("readerList").getJSONObject(0);
        assertEquals("HOD-0002", reader.getString("name"));
        assertEquals(ADDRESS, reader.getString("address"));
    }

    /** Android's adapter refuses a discovery, e.g. when the location permission is denied. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingDiscovery extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            return false;
        }
    }

    /**
     * Only this test runs with the refusing shadow; the other tests keep Robolectric's own
     * adapter.
     */
    @Test
    @Config(shadows = RefusingDiscovery.class)
    public void scanThatCannotStartAnswers400() throws Exception {
        module.scan(map(), PROMISE);
        JSONObject refused = await("CardReader/scan");
        assertEquals("400", refused.getString("code"));
        assertEquals("启动蓝牙失败", refused.getString("error"));
    }
}
