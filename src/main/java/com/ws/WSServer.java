/*
 * Accept loop for one port. It binds in the constructor so bind errors reach WS.init, then accepts
 * forever. Each channel's handshake is queued on the shared task pool, so a slow client does not
 * hold up accepting.
 */
package com.ws;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/*
 * WS Server 此Server负责接受连接并交由处理器握手
 * */
final class WSServer extends Thread{
	//所属处理器
	private final WSHandler wsHandler;
	private final ServerSocketChannel serverSocketChannel;
	private SocketChannel socketChannel = null;
	
	WSServer(WSHandler wsHandler) throws IOException {
		this.wsHandler = wsHandler;
		this.serverSocketChannel = ServerSocketChannel.open();
		try {
			this.serverSocketChannel.bind(new InetSocketAddress(wsHandler.port));
		} catch(IOException e) {  //端口绑定失败时关闭通道
			this.serverSocketChannel.close();
			throw e;
		}
		setPriority(MAX_PRIORITY);
		setName(DataCenter.WS_SERVER + "(" + wsHandler.port + ")");
		start();
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				socketChannel = null;  //accept 失败时不关闭上一个已交出的连接
				final SocketChannel accepted = serverSocketChannel.accept();
				// Stored so the catch can close a channel whose queueing failed.
				socketChannel = accepted;
				DataCenter.TASK.PutTask(new com.task.Runnable() {
					@Override
					public void run() throws Throwable {
						wsHandler.init(accepted);
					}
				});
			} catch (Throwable e) {
				// Closes only a channel accepted in this iteration; null is skipped by
				// try-with-resources.
				try(SocketChannel k = socketChannel){
					if(e instanceof OutOfMemoryError)  //当内存不足时清空所有任务防止宕机
						DataCenter.TASK.clearTask();
				} catch (Throwable e1) {}
			}
		}
	}
}
