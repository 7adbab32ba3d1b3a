/*
 * Unchecked exception whose getErrMsg just returns the message given to the constructor.
 */
package com.pg.exception;

public class BlukryptClientAbortException extends BaseException {

	private static final long serialVersionUID = 1L;

	public BlukryptClientAbortException(String errMsg) {
		super(errMsg);
	}

	public String getErrMsg() {
		return getMessage();
	}
}
