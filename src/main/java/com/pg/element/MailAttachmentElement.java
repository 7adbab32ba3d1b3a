/*
 * Mutable holder for a single name, null until setName runs.
 */
package com.pg.element;

public class MailAttachmentElement {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
