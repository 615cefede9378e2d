/*
 * A plain stand-in for the gateway device, for running and testing GatewayTester on a machine
 * that has no gateway. It is not the device: it listens on 127.0.0.1 only, on the directory port
 * (10001) and the control port (13000), and computes each answer from the message it receives.
 *
 * Run it with no build: java stubs/GatewayStub.java 12:CardA 14:CardB
 * Each argument ID:NAME is one service of the gateway.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayStub {

	static final int PORT_DS = 10001;
	static final int PORT_CONTROL = 13000;
	static final String CRLF = "\r\n";

	public static void main(String[] args) throws Exception {
		Map services = new LinkedHashMap();
		for (int i=0; i<args.length; i++) {
			int sep = args[i].indexOf(":");
			services.put(args[i].substring(0, sep), args[i].substring(sep+1));
		}
		listen(PORT_DS, "directory", services);
		listen(PORT_CONTROL, "control", services);
		System.out.println("Gateway stand-in on 127.0.0.1, ports "+PORT_DS+" and "+PORT_CONTROL+", services "+services);
	}

	/**
	 * Accepts connections on port one after another, each served by a thread of its own.
	 */
	static void listen(int port, final String link, final Map services) throws Exception {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(link+" listener") {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread(link+" link") {
							public void run() {
								serve(s, link, services);
							}
						}.start();
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}//endwhile
			}
		}.start();
	}

	/**
	 * Each line read is one message. Its reply, if any, goes out in one write.
	 */
	static void serve(Socket s, String link, Map services) {
		System.out.println(link+" link opened");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			OutputStream out = s.getOutputStream();
			String msg;
			while ((msg = in.readLine()) != null) {
				System.out.println(link+": "+msg);
				String reply = link.equals("directory") ? directoryReply(msg, services) : controlReply(msg, services);
				if (reply!=null) {
					out.write(reply.getBytes("UTF-8"));
					out.flush();
				}//endif
			}//endwhile
		} catch (Exception ex) {
			// The program closes its end right after <closeID/>, so the last reply may not get through.
		} finally {
			try {
				s.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.out.println(link+" link closed");
	}

	static String directoryReply(String msg, Map services) {
		if (!msg.equals("<listNodes/>"))
			return null;
		StringBuffer sb = new StringBuffer("<listNodesIs>");
		Iterator it = services.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			sb.append("<globalStatus><id>"+id+"</id><name>"+services.get(id)+"</name></globalStatus>");
		}//endwhile
		sb.append("</listNodesIs>");
		return sb.toString();
	}

	static String controlReply(String msg, Map services) {
		if (msg.startsWith("<openID>") && msg.endsWith("</openID>")) {
			String id = msg.substring("<openID>".length(), msg.length()-"</openID>".length());
			return (services.containsKey(id) ? "<ack/>" : "<nack/>")+CRLF;
		}//endif
		if (msg.equals("<closeID/>"))
			return "<ack/>"+CRLF;
		if (msg.startsWith("<setDProfile>set ") && msg.endsWith("</setDProfile>")) {
			String hex = msg.substring("<setDProfile>set ".length(), msg.length()-"</setDProfile>".length());
			if (!hex.matches("([0-9a-fA-F]{2})+"))
				return "<nack/>"+CRLF;
			byte[] profile = new byte[hex.length()/2];
			for (int i=0; i<profile.length; i++) {
				profile[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
			}
			System.out.println("control: profile of "+profile.length+" bytes");
			return "<ack/>"+CRLF;
		}//endif
		return "<nack/>"+CRLF;
	}
}
