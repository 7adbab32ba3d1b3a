/*
 * Unchecked base exception that carries only a message.
 */
package com.pg.exception;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
