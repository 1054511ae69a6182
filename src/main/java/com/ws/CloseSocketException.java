/*
 * Unchecked signal that the peer closed the connection; WSRequest reports it through onException
 * and then also fires onClose.
 */
package com.ws;

/*
 * 异常，关闭连接异常
 * */
class CloseSocketException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	CloseSocketException(String msg) {
		super(msg);
	}
}
