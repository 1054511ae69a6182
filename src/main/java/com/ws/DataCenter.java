/*
 * Shared static state for every server in the process. It holds the port-to-session registry, the
 * task pool that runs handshakes and frame reads, and the protocol strings used to parse the HTTP
 * upgrade and build the reply.
 */
package com.ws;

import com.task.Task;

import java.util.HashMap;
import java.util.Map;

/*
 * 数据中心，存储变量
 * */
final class DataCenter {
	private DataCenter() {}
	
	/*
	 * 所有服务
	 * K:Server Socket 端口
	 * V:相关的连接
	 * */
	static final Map<Integer,Map<String,WSSession>> SERVER_LINKS = new HashMap<Integer,Map<String,WSSession>>();
	
	//线程任务
	static final Task TASK = new Task(5, 10, Integer.MAX_VALUE, 0L);
	
	//WS Server
	static final String WS_SERVER = "WS_SERVER";
	
	//WS Handler
	static final String WS_HANDLER = "WS_HANDLER";
	
	//WS IO Read TimeOut
	static final String WS_NIO_READ_TIMEOUT = "WS_NIO_READ_TIMEOUT";
	
	//htpp hex string
	static final String HEX = "0123456789abcdef";
	
	//str null
	static final String NULLSTR = "";
	
	//摘要算法
	static final String SHA = "SHA";
	
	//Hex序列
	static final String ZERO = "0";
	
	//str space code
	static final String SPACE = " "; 
	
	static final String HTTP = "HTTP";
	
	//htpp msg handler
	static final String MH = ":";
	
	static final String WHY = "?";
	
	//htpp sec handler
	static final String SEC_WS_KEY = "Sec-WebSocket-Key";
	
	/**
	 * Appended to the client's Sec-WebSocket-Key before hashing to form the accept value.
	 */
	static final String SEC_KEY_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	
	
	//----------------websocket 约定-----------------
	/*
	 * websocket协议约定
	 * 首个byte
	 * 首位：1 为完整 0  不完整
	 * 前3位：0
	 * 低4位：0		 	    消息内容为附加类协议
	 * 				1      消息内容为字符
	 * 				2      消息内容为二进制
	 * 				8      消息为关闭连接信息
	 * 				9      消息为PING信息
	 * 				10     消息为PONG信息
	 * 剩余byte
	 * 首位：1 掩码存在 0 未添加掩码
	 * 1 - 125 本身为后面内容长度
	 * 126 为16位整型长度(整型使用大端序)
	 * 127 为64位整型长度(整型使用大端序)
	 * */
	
	//消息内容为默认文本(1 << 7 | 1)
	static final byte RESPONSE_HEAD_NORMAL = -127;
	
	//响应头部分隔符
	static final String WS_HEAD_MSG = " 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ";
	
	//响应头部结束标志
	static final String WS_HEAD_END = "\r\n\r\n";
}
