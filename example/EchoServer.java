/*
 * Starts a WebSocket server on the port given as the first argument and writes every received
 * piece straight back to its sender. onOpen returns the request path, and that value becomes the
 * key passed to the other callbacks and to WS.write to address the session.
 */
import com.ws.WS;
import com.ws.WSEvent;

/*
 * 示例：回显服务器，把每条消息写回给发送者
 * 运行：java -cp target/classes example/EchoServer.java 8080
 * */
public class EchoServer {
	public static void main(String[] args) throws Exception {
		final int port = Integer.parseInt(args[0]);
		WS.init(port, null, new WSEvent() {
			@Override
			public String onOpen(String path, String param) {
				System.out.println("open " + path + " " + param);
				return path;
			}

			@Override
			public void onMessage(byte[] datas, int len, String key) throws Throwable {
				if(datas != null)   //最后一次调用 datas 为 null，只表示消息结束
					WS.write(port, key, datas, len);
			}

			@Override
			public void onClose(String key) {
				System.out.println("close " + key);
			}

			@Override
			public void onException(Throwable throwable, String key) {
				System.out.println("exception " + key + " " + throwable);
			}
		});
		System.out.println("echo server on port " + port);
	}
}
