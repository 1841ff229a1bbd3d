/*
 * Runs every CardReaderJobs test against a reader named KT8003-01, expecting this make's refusal
 * text for a second SIM write.
 */
package com.evberia.plugin.cardreader.strategy.kaer;

import com.evberia.plugin.cardreader.CardReaderJobs;

public class KTBluetoothReadCarderImplTest extends CardReaderJobs {
    @Override
    protected String readerName() {
        return "KT8003-01";
    }

    @Override
    protected String refusedWriteMessage() {
        return "请检查是否是白卡或白卡是否插好";
    }
}
