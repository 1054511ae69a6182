/*
 * Public entry point. init starts a server on a port, and the write overloads frame a payload as
 * one unmasked text frame. That frame goes to one session, to all sessions of a port, or to every
 * session on every port. Lookups lock the registry and then the port's map, matching
 * WSHandler.close, so a session cannot be removed while it is being written.
 */
package com.ws;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class WS {
	public static void init(int port,Config config,WSEvent wsEvent) throws IOException {
		// A null config falls back to defaults; the handler constructor binds the port and starts
		// both threads, so bind errors surface from this call.
		new WSHandler(config == null ? new Config() : config,wsEvent,port);
	}
	
	//close ws session
	public static void close(int port,String key) throws IOException {
		WSHandler.close(port, key);
	}
	
	//send msg to client
	public static void write(int port,String key,byte[] datas,int len) throws IOException {
		synchronized (DataCenter.SERVER_LINKS) {
			Map<String, WSSession> valm = DataCenter.SERVER_LINKS.get(port);
			if(valm != null)
				synchronized (valm) {
					WSSession kv = valm.get(key);
					if(kv != null) {
						// Only the first len bytes of datas are framed, so len must not exceed
						// datas.length.
						kv.write(getHeadDatas(datas, len));
					}
				}
		}
	}
	
	//send msg to all client
	public static void write(int port,byte[] datas,int len) throws IOException {
		synchronized (DataCenter.SERVER_LINKS) {
			Map<String, WSSession> valm = DataCenter.SERVER_LINKS.get(port);
			if(valm != null)
				synchronized (valm) {
					Set<Entry<String, WSSession>> entrySet = valm.entrySet();
					for(Entry<String, WSSession> val : entrySet) {
						// Builds a fresh frame for each session, because write advances the
						// buffer's position to its end.
						val.getValue().write(getHeadDatas(datas, len));
					}
				}
		}
	}
	
	//send all
	public static void write(byte[] datas,int len) throws IOException {
		synchronized (DataCenter.SERVER_LINKS) {
			Set<Entry<Integer, Map<String, WSSession>>> entrySetR = DataCenter.SERVER_LINKS.entrySet();
			for(Entry<Integer, Map<String, WSSession>> valm : entrySetR) {
				synchronized (valm.getValue()) {
					Set<Entry<String, WSSession>> entrySet = valm.getValue().entrySet();
					for(Entry<String, WSSession> val : entrySet) {
						val.getValue().write(getHeadDatas(datas, len));
					}
				}
			}
		}
	}
	
	/**
	 * Chooses the length form: under 126 goes inline, up to 65535 as 126 plus two bytes, larger as
	 * 127 plus eight. Example: len 300 gives header 0x81 0x7E 0x01 0x2C in a 304-byte buffer.
	 */
	private static ByteBuffer getHeadDatas(byte[] datas,int len) {
		ByteBuffer values = null;
		byte type = DataCenter.RESPONSE_HEAD_NORMAL;
		byte std = (byte)(len > 65535 ? 127 : (len < 126 ? len : 126));
		byte[] tmp = new byte[] {type,std};
		switch(std) {
			case 126 :
				values = ByteBuffer.allocate(len + 4);
				values.put(tmp);
				values.put(Util.shortToBytes((short)len));
				break;
			case 127 :
				values = ByteBuffer.allocate(len + 10);
				values.put(tmp);
				values.put(Util.eightToBytes(len));
				break;
			default:
				values = ByteBuffer.allocate(len + 2);
				values.put(tmp);	
		}
		// clear resets position to 0 with limit at capacity, which equals header plus len, so the
		// whole frame is written.
		values.put(datas, 0, len).clear();
		return values;
	}
}
