package org.rennefen.checksmtp.daemon;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts mail client connections on the configured port and starts one relay thread per
 * connection.
 */
public class SMTPclient implements Runnable {
	public static void main(String[] args) {
		new SMTPclient();
	}

	public SMTPclient() {
		Thread thread = new Thread( this );
		thread.start();
	}

	public void run() {

		
		for (;;) {
			ServerSocket server = null;
		
			// SMTP待ち受けポートを監視
			try {
				int serverport = ApplicationProperties.getSmtpPort();
				System.err.println("Open SMTP waiting port. " + serverport);
				try {
					server = new ServerSocket(serverport, 10, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
				} catch (IOException e) {
					e.printStackTrace();
				}

				for (;;) {
					Socket client = server.accept();
					System.err.println("Accept new STMP socket.");

					Processer processer = new Processer(client);
					Thread clientThread = new Thread(processer);
					clientThread.start();
				}
			} catch (IOException e) {
				// After a failure the socket is closed and the outer loop reopens the port,
				// rereading the port setting.
				e.printStackTrace();
				System.err.println("Continure waiting SMTP client.");
				try {
          server.close();
        } catch (IOException e1) {
        }
			}
		}
	}
}
