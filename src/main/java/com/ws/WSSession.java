package com.ws;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SocketChannel;

final class WSSession implements Closeable{
	final SocketChannel socketChannel;
	final Config config;
	
	WSSession(SocketChannel socketChannel,Config config){
		this.socketChannel = socketChannel;
		this.config = config;
	}

	@Override
	public void close() throws IOException {
		socketChannel.close();
	}
}
