/*
 * Callbacks the application supplies. onOpen names a session by its returned key or rejects it
 * with null. onMessage receives unmasked chunks and then a null array with the total length, while
 * onException and onClose report failures.
 */
package com.ws;

public interface WSEvent {
	/**
	 * websocket 连接打开
	 * @return  返回此链接唯一id 标志
	 * @param 	path    当前会话路径
	 * @param 	param   传递的参数
	 * */
	String onOpen(String path,String param);
	
	/**
	 * websocket msg读取
	 * @param 	datas 	 数据内容
	 * @param 	len      有效数据长度
	 * @param 	key      当前会话的唯一标志 其key与之前onOpen方法返回一致
	 * */
	void onMessage(byte[] datas,int len,String key) throws Throwable;
	
	/**
	 * websocket 断开时调用
	 * @param 	key      当前会话的唯一标志 其key与之前onOpen方法返回一致
	 * */
	void onClose(String key);
	
	/**
	 * websocket 异常
	 * @param 	throwable 当前会话相关的异常
	 * @param 	key       当前会话的唯一标志 其key与之前onOpen方法返回一致 前置的一些操作可能无key
	 * */
	void onException(Throwable throwable,String key);
}
