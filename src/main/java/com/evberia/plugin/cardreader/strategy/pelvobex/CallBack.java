/*
 * Delivers one read result; Busi_Idcard_device always passes null photo and fingerprint.
 */
package com.evberia.plugin.cardreader.strategy.pelvobex;

import com.pelvobex.SYDReader.IdentityCardZ;

public interface CallBack {
    void HandleResult(IdentityCardZ idCardZ, byte[] foto, short[] fingerPrint);
}
