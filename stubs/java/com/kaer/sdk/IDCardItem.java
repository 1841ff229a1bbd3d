// Stand-in for the Kaer reader's closed SDK (it can't be had here): an ID card read, retCode 1 when it was read.
package com.kaer.sdk;

import android.graphics.Bitmap;

public class IDCardItem {
    public int retCode;
    public String idCardType;
    public String partyName;
    public String gender;
    public String nation;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String effDate;
    public String expDate;
    public String englishName;
    public String passNumber;
    public String numberOfIssues;
    public String dn;
    public String genderCode;
    public String nationCode;
    public String procId;
    public String timestamp;
    public String photoSign;
    public String photoSignFields;
    public String contentSign;
    public String contentSignFields;
    public Bitmap picBitmap;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }
}
