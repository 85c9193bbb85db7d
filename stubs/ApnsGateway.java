// Stand-in for Apple's binary push gateway (gateway.sandbox.push.apple.com:2195), which can't be reached here.
// Run: java stubs/ApnsGateway.java <keystore.p12> <password>  (services.sh makes the key and starts it).
// A TLS server on 127.0.0.1:2195 that reads the notification frames sent on each connection
// (command 0: token length, token, payload length, payload; command 1: the same after an identifier
// and an expiry) and prints one line per notification: the device token in hex and the payload.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApnsGateway {
	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// No client authentication is requested, so clients connect without a certificate, unlike
		// Apple's gateway, which requires a client certificate.
		context.init(keyManagers.getKeyManagers(), null, null);
		ServerSocket server = context.getServerSocketFactory().createServerSocket(2195, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("APNs gateway stand-in listening on 127.0.0.1:2195");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	private static void serve(Socket socket) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			int command;
			// Frames are only read, never answered, whereas Apple's gateway sends an
			// error-response packet before closing on a bad command 1 frame.
			while ((command = in.read()) >= 0) {
				if (command == 1) {
					in.readInt(); // identifier
					in.readInt(); // expiry
				} else if (command != 0) {
					System.out.println("unknown command " + command + ", closing");
					return;
				}
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				System.out.println("notification token=" + HexFormat.of().formatHex(token) + " payload="
						+ new String(payload, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e);
		}
	}
}
