// Stand-in for the Sunrise reader's closed SDK (it can't be had here): the SIM read, retCode "0" when it was
// read, CARDTYPE "0" blank or "1" written.
package com.sunrise.icardreader.model;

public class ICCardInfo {
    public String retCode;
    public String CARDTYPE;
    public String ICCID;
}
