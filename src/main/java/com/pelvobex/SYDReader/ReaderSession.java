/*
 * Plain holder pairing a CardReader with name, serial and version strings; each accessor only
 * reads or writes one field without checks, so values stay null until set.
 */
package com.pelvobex.SYDReader;

public final class ReaderSession {
  private CardReader reader;
  private String name;
  private String serial;
  private String version;
  private boolean ready = false;

  public final String getName() {
    return name;
  }

  public final void setReader(CardReader reader) {
    this.reader = reader;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final CardReader getReader() {
    return reader;
  }

public final void setSerial(String serial) {
	this.serial = serial;
}

public final String getSerial() {
	return serial;
}

public final void setVersion(String version) {
	this.version = version;
}

public final String getVersion() {
	return version;
}
}
