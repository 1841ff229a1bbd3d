package com.pelvobex.SYDReader;

/** One message decoded from the decode server (PduCodec.decode): header fields and its items. */
public final class PacketStream {
	private String version = "";
	private String name = "";
	private String serial = "";
	private CardReader reader = new CardReader();

	public void setVersion(String version) {
		this.version = version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setReader(CardReader reader) {
		this.reader = reader;
	}

	/** The communication id the server sent in the version slot. */
	public String getId() {
		return version;
	}

	public String getFlag() {
		return name;
	}

	public String getSession() {
		return serial;
	}

	public CardReader getFields() {
		return reader;
	}
}
