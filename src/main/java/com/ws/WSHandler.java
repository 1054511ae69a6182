/*
 * Owns one port's selector thread and performs the upgrade handshake. WSServer hands each accepted
 * channel to init on the task pool; init answers the HTTP upgrade, records a WSSession under the
 * key from onOpen and registers the channel for reads. The run loop cancels each readable key and
 * queues a WSRequest, which reads one frame in blocking mode and registers the channel again.
 * Registration happens under the config monitor after wakeup, and run takes that monitor after
 * each select, so a register call never waits on a blocked select.
 */
package com.ws;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 * websocket 主处理器，其负责IO数据判断
 * */
final class WSHandler extends Thread{
	//主IO Reader
	final Selector selector;
	
	//server配置
	final Config config;
	
	final WSEvent wsEvent;
	
	final int port;
	
	WSHandler(Config config,WSEvent wsEvent,int port) throws IOException {
		// The selector must exist before WSServer starts, since accepted channels may reach init
		// and register at once.
		this.selector = Selector.open();
		this.config = config;
		this.wsEvent = wsEvent;
		this.port = port;
		setPriority(MAX_PRIORITY);
		setName(DataCenter.WS_HANDLER + "(" + this.port + ")");
		try {
			new WSServer(this);
		} catch(IOException e) {  //服务启动失败时关闭选择器
			selector.close();
			throw e;
		}
		this.start();
	}
	
	@Override
	public void run() {
		SelectionKey k;
		while(true) { 
			try {
				int val = selector.select();
				// Empty block: waits out any thread that woke select and is now registering a
				// channel.
				synchronized(config){}
				if(val > 0) {
					Set<SelectionKey> keys = selector.selectedKeys();
					Iterator<SelectionKey> it = keys.iterator();
					while(it.hasNext()) {
						k = it.next();
						if(k.isReadable()) {
							// Cancelling deregisters the channel at the next select, which lets
							// WSRequest switch it to blocking mode and stops repeat read events
							// while the frame is read.
							k.cancel();
							// Each frame gets its own buffer of IO_SIZE bytes.
							DataCenter.TASK.PutTask(new WSRequest(k,this,ByteBuffer.allocate(config.IO_SIZE)));
						}
					}
					keys.clear();
				}
			} catch (Throwable e) {
				try {
					if(e instanceof OutOfMemoryError)  //当内存不足时清空所有任务防止宕机
						DataCenter.TASK.clearTask();
				} catch (Throwable e2) {}
			}
		}
	}
	
	//连接接入
	void init(SocketChannel socketChannel) throws Throwable {
		String key = null;
		try {
			Socket socket = socketChannel.socket();
			// A full server rejects the client before any bytes are read; the outer catch reports
			// the error and closes the channel.
			if(config.CUR_SIZE.intValue() >= config.SESSION_SUM)        //当前链接数达最大连接数
				throw new RuntimeException("连接的数量已超上限》》》 " + config.SESSION_SUM);
			
			Map<String,WSSession> links = null;
			synchronized(DataCenter.SERVER_LINKS) {
				links = DataCenter.SERVER_LINKS.get(port);
				if(links == null) {
					links = new HashMap<String,WSSession>();
					DataCenter.SERVER_LINKS.put(port, links);
				}
			}
			
			// websocket 约定客户端第一次连接为HTTP协议
			// 握手分析
			String secWebSocketKey = null;  //默认为 null
			{
				String fp = null;
				String param = null;
				
				//请求资源
				String temp = Util.readLineHead(socket.getInputStream());
				// A request line such as "GET /chat?id=1 HTTP/1.1" gives pre[1] as the target,
				// which is split at '?' into path and parameters; pre[2] is reused as the reply's
				// HTTP version.
				String[] pre = temp.split(DataCenter.SPACE);
				int index = pre[1].indexOf(DataCenter.WHY);
				if(index != -1) {
					fp = pre[1].substring(0, index);
					param = pre[1].substring(index + 1);
				}else {
					fp = pre[1];
				}
				
				//头数据
				while(true) {
					temp = Util.readLineHead(socket.getInputStream());
					if(temp.length() > 0) {
						if(temp.contains(DataCenter.SEC_WS_KEY)) {
							// The value after the first ':' is hashed with the GUID into 40 hex
							// digits, which are turned back into the 20 raw bytes that are
							// Base64-encoded below.
							secWebSocketKey = temp.split(DataCenter.MH)[1].trim();
							secWebSocketKey = Util.sha1Hex((secWebSocketKey + DataCenter.SEC_KEY_GUID).getBytes("ISO-8859-1"));
						}
					}else {
						// A blank line ends the headers; the 101 reply goes out through the
						// blocking stream before onOpen is consulted.
						temp = pre[2] + DataCenter.WS_HEAD_MSG + Base64.getEncoder().encodeToString(Util.strDuoCharToByte(secWebSocketKey)) + DataCenter.WS_HEAD_END;
						socket.getOutputStream().write(temp.getBytes(Charset.forName("UTF-8")));
						key = wsEvent.onOpen(fp,param);
						if(key == null)
							throw new RuntimeException("事件onOpen返回NULL不允许建立连接！");
						
						//链接数据
						synchronized (links) {
							// A duplicate key throws, leaving the existing session untouched.
							WSSession ws = links.get(key);
							if(ws != null) {
								throw new RuntimeException("连接会话已存在，即将断开当前连接！");
							}
							links.put(key, new WSSession(socketChannel,config));
						}
						config.CUR_SIZE.incrementAndGet();
						break;
					}
				}
			}
			
			//握手完成
			try {
				//设置属性
				socket.setKeepAlive(true);
				// Socket buffers are twice the IO size, e.g. 2048 bytes for the default 1024.
				socket.setSendBufferSize(config.IO_SIZE << 1);
				socket.setReceiveBufferSize(config.IO_SIZE << 1);
				socketChannel.configureBlocking(false);
				
				// wakeup releases a blocked select, and holding config keeps run from selecting
				// again until register returns.
				synchronized(config) {
					selector.wakeup();
					socketChannel.register(selector, SelectionKey.OP_READ,key);
				}
			}catch(Throwable e) {
				// The session is already in the map, so it is removed and the counter decremented
				// before rethrowing.
				close(port,key);
				throw e;
			}
		}catch(Throwable e) {
			//通知异常并关闭连接
			try(SocketChannel sk = socketChannel;){
				wsEvent.onException(e,key);
			}
		}
	}
	
	//关闭session，会话不存在时不做处理
	static void close(int port,String key) throws IOException {
		synchronized (DataCenter.SERVER_LINKS) {
			Map<String, WSSession> info = DataCenter.SERVER_LINKS.get(port);
			if(info != null) 
				synchronized (info) {
					// A null resource skips close when the key is unknown, and the counter is
					// decremented only for a session that was present.
					try(WSSession sk = info.get(key);) {
						info.remove(key);
						if(sk != null)
							sk.config.CUR_SIZE.decrementAndGet();
					}
				} 
		}
	}
}
