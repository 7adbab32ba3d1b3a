/*
 * Mutable holder for a download result: an int status code, an InputStream and a reason phrase,
 * with plain unchecked accessors.
 */
package com.pg.element;

import java.io.InputStream;

public class FileDownloadElement {

	private int downloadStatuscode;
	private InputStream inputStream;
	private String reasonPhrase;

	public int getDownloadStatuscode() {
		return downloadStatuscode;
	}

	public void setDownloadStatuscode(int downloadStatuscode) {
		this.downloadStatuscode = downloadStatuscode;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Only the reference is kept; nothing in this class reads or closes the stream.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}
}
