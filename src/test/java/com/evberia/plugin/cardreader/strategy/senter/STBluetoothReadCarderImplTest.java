/*
 * Runs the inherited CardReaderJobs against the reader named ST710-01, with its own refused-write
 * message. It adds one case: writeSimCard with an SMS centre number that is not all digits must be
 * refused with code 400 and the reader's message.
 */
package com.evberia.plugin.cardreader.strategy.senter;

import static org.junit.Assert.assertEquals;

import com.evberia.plugin.cardreader.CardReaderJobs;

import org.json.JSONObject;
import org.junit.Test;

import bench.Bench;

public class STBluetoothReadCarderImplTest extends CardReaderJobs {
    @Override
    protected String readerName() {
        return "ST710-01";
    }

    @Override
    protected String refusedWriteMessage() {
        return "写卡失败!";
    }

    @Test
    public void writeSimCardRefusesAnSmsCentreThatIsNotDigits() throws Exception {
        connected();
        Bench.sim = new JSONObject().put("iccid", "89860012345678901234").put("blank", true);
        module.writeSimCard(map("imsi", "460001234567890", "smsNo", "+8613800100500"), PROMISE);
        JSONObject refused = await("CardReader/writeSimCard");
        assertEquals("400", refused.getString("code"));
        assertEquals("短信中心号码不对", refused.getString("message"));
    }
}
