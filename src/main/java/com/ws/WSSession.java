/*
 * One registered client: its channel, plus the Config whose counter WSHandler.close decrements;
 * writes from WS go straight to the channel.
 */
package com.ws;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

final class WSSession implements Closeable{
	final SocketChannel socketChannel;
	final Config config;
	
	WSSession(SocketChannel socketChannel,Config config){
		this.socketChannel = socketChannel;
		this.config = config;
	}

	//非阻塞通道一次可能只写出一部分，写到全部写出为止
	void write(ByteBuffer values) throws IOException {
		while(values.hasRemaining())
			socketChannel.write(values);
	}

	@Override
	public void close() throws IOException {
		socketChannel.close();
	}
}
