/*
 * Holds per-server limits and replaces out-of-range arguments with defaults. It also keeps a live
 * session counter that WSHandler.init increments and WSHandler.close decrements. Its monitor also
 * serializes selector registration.
 */
package com.ws;

import java.util.concurrent.atomic.AtomicInteger;

public final class Config {
	//IO缓存大小
	final short IO_SIZE;
	
	//IO读取等待超时时间
	final int READ_TIMEOUT;
	
	//会话最大数量
	final int SESSION_SUM;
	
	/*当前会话计数*/
	final AtomicInteger CUR_SIZE = new AtomicInteger(0);
	
	/**
	 * 构造函数
	 * 此构造参数都有默认配置当传入的配置不正确时将采用默认配置
	 * 注意：最大连接会话数量不能超过int类型上限而最大缓存不能超过short最大值
	 * @param IO_SIZE       缓存大小
	 * @param READ_TIMEOUT  超时时间
	 * @param SESSION_SUM   最大会话数量
	 * */
	public Config(short IO_SIZE, int READ_TIMEOUT, int SESSION_SUM) {
		// Example: Config((short)64, 500, 5) yields IO_SIZE 1024, READ_TIMEOUT 10000 ms and
		// SESSION_SUM 1000, since each value is below its threshold.
		this.IO_SIZE = IO_SIZE < 1 << 7 ? 1 << 10 : IO_SIZE;
		this.READ_TIMEOUT = READ_TIMEOUT < 1000 ? 10000 : READ_TIMEOUT;
		this.SESSION_SUM = SESSION_SUM < 10 ? 1000 : SESSION_SUM;
	}

	
	public Config() {
		IO_SIZE = 1 << 10;
		READ_TIMEOUT = 10000;
		SESSION_SUM = 1000;
	}
}
