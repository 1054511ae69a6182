/*
 * Reads one client frame after the selector reports data, then hands the channel back. run
 * switches the channel to blocking with a read timeout and parses the two-byte header, the
 * extended length and the four-byte mask. It passes the payload to batchRead, which unmasks it and
 * delivers it to onMessage in chunks of at most IO_SIZE. On success the channel is re-registered
 * with its session key; on any failure the session is closed and the error reported.
 */
package com.ws;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/*
 * IO 数据分析
 * */
final class WSRequest extends com.task.Runnable{
	//每次IO会话数据
	private final ByteBuffer buffer;
	
	//消息使用的掩码
	private final byte[] mask;
	
	//当前会话
	private final SelectionKey selectionKey;
	
	//所属Server
	private final WSHandler wsHandler;
	
	public WSRequest(SelectionKey selectionKey,WSHandler wsHandler,ByteBuffer buffer) {
		this.mask = new byte[4];
		this.selectionKey = selectionKey;
		this.wsHandler = wsHandler;
		this.buffer = buffer;
	}
	
	/**
	 * Blocks until exactly size bytes arrive; clear rewinds for reading, and the limit already
	 * equals size.
	 */
	private ByteBuffer getBytes(int size,ReadableByteChannel readableByteChannel) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(size);
		while(buf.hasRemaining())    //帧头可能分多次到达，读满为止
			if(readableByteChannel.read(buf) == -1)
				throw new CloseSocketException("已关闭连接！");
		buf.clear();
		return buf;
	}
	
	@Override
	public void run() {
		try {
			SocketChannel skc = (SocketChannel)selectionKey.channel();
			skc.configureBlocking(true);
			skc.socket().setSoTimeout(wsHandler.config.READ_TIMEOUT); //设置掩码等信息的读取超时
			// Reading through the socket's stream makes the timeout above apply; a stall raises a
			// timeout, which closes the session without onClose.
			ReadableByteChannel readableByteChannel = Channels.newChannel(skc.socket().getInputStream());
			ByteBuffer datas = getBytes(2,readableByteChannel);
			//判断是否中断连接
			if(Util.byteToBit(datas.get(),5)) 
				throw new CloseSocketException("远程识别为关闭连接！");
			//获取数据大小
			int type = datas.get() & 0x7F;   //0x7F 为 127 即取 低7位
			switch(type) {
				case 126 :
					// Extended 16-bit length plus mask is 2 + 4 bytes; the 127 case reads 8 + 4.
					datas = getBytes(6,readableByteChannel);
					// Masked to stay unsigned, so 0xFFFF gives 65535.
					long duoLen = datas.getShort() & 0xffff;
					datas.get(mask);
					batchRead(duoLen,readableByteChannel);
					break;
				case 127 :
					datas = getBytes(12,readableByteChannel);
					long eightLen = datas.getLong();
					datas.get(mask);
					batchRead(eightLen,readableByteChannel);
					break;
				default:
					datas = getBytes(4,readableByteChannel);
					datas.get(mask);
					batchRead(type,readableByteChannel);
			}
			//再次接管
			skc.socket().setSoTimeout(0);
			skc.configureBlocking(false);
			// Holding config keeps run from selecting while register is attempted; wakeup ends any
			// select in progress so the cancelled key can be flushed.
			synchronized(wsHandler.config) {
				while(true) {
					wsHandler.selector.wakeup();
					try {
						skc.register(wsHandler.selector, SelectionKey.OP_READ,selectionKey.attachment());
						break;
					} catch (CancelledKeyException e) {}  //选择器尚未移除已取消的key，唤醒后重试
				}
			}
		} catch (Throwable e) {
			try {
				// attachment holds the session key set at registration.
				String id = (String)selectionKey.attachment();
				WSHandler.close(wsHandler.port,id);
				wsHandler.wsEvent.onException(e, id);
				// onClose fires only for a peer close or end of stream, after the session has
				// already been removed.
				if(e instanceof CloseSocketException)
					wsHandler.wsEvent.onClose(id);
			} catch (IOException e1) {}
		}
	}
	
	/**
	 * A failing onMessage is reported, but reading the rest of the frame continues.
	 */
	private void sendMsg(byte[] data,int len) {
		try {
			wsHandler.wsEvent.onMessage(data, len, selectionKey.attachment().toString());
		} catch (Throwable e) {
			wsHandler.wsEvent.onException(e, selectionKey.attachment().toString());
		}
	}
	
	//当数据长度大于最大缓存时分批读取
	private void batchRead(long size,ReadableByteChannel readableByteChannel) throws Exception {
		int read = 0,curSiz = 0;
		// Both loops read at most the bytes this frame still owes, so the next frame's header
		// stays in the socket.
		while((size - read) > wsHandler.config.IO_SIZE) {
			buffer.clear();
			int len = read(readableByteChannel, buffer);
			// buffer's array is reused by the next read, so onMessage must use the data before
			// returning.
			maskSend(buffer.array(), len, read);
			read += len;
		}
		curSiz = (int)(size - read);
		ByteBuffer last = ByteBuffer.allocate(curSiz);
		while(read < size) {
			read += read(readableByteChannel,last);
		}
		// Offset read - curSiz is where the tail starts in the payload, which keeps the mask
		// aligned.
		maskSend(last.array(), curSiz, read - curSiz);
		sendMsg(null,read);
	}
	
	private int read(ReadableByteChannel readableByteChannel,ByteBuffer byteBuffer) throws IOException{
		int len = readableByteChannel.read(byteBuffer);
		if(len == -1) 
			throw new CloseSocketException("已关闭连接！");
		return len;
	}
	
	private void maskSend(byte[] datas,int len,int off) {
		Util.unmaskData(mask, datas, off);
		sendMsg(datas,len);
	}
}
