// Stand-in for the app being debugged, which can't be had here: it speaks the debugger's wire
// (see README), prints each packet the debugger sends and sends the packets typed on stdin.
// Start: java stubs/RemoteApp.java [port]

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class RemoteApp
{
	private static volatile OutputStream m_out;
	private static boolean m_tracking;
	private static boolean m_sendData;
	
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4545, 1, InetAddress.getLoopbackAddress());
		System.out.println("Listening on localhost:" + server.getLocalPort());
		Thread accept = new Thread(() -> serve(server));
		accept.setDaemon(true);
		accept.start();
		
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null; )
		{
			try
			{
				command(line.trim());
			}
			catch (IOException e)
			{
				System.out.println("send failed: " + e.getMessage());
			}
		}
	}
	
	private static void serve(ServerSocket server)
	{
		while (true)
		{
			try (Socket socket = server.accept())
			{
				System.out.println("Debugger connected");
				m_out = socket.getOutputStream();
				sendState();
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true)
				{
					int id = Integer.reverseBytes(in.readInt());
					byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(payload);
					System.out.println(describe(id, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)));
				}
			}
			catch (IOException | RuntimeException e)
			{
				System.out.println("Debugger disconnected");
			}
			m_out = null;
		}
	}
	
	private static synchronized String describe(int id, ByteBuffer payload)
	{
		switch (id)
		{
			case 1:
				m_tracking = payload.get() == 1;
				return "TOGGLE_CONNECTION_TRACKING " + m_tracking;
			case 2:
				m_sendData = payload.get() == 1;
				return "TOGGLE_SENDING_DATA " + m_sendData;
			case 3:
				byte[] name = new byte[payload.getInt()];
				payload.get(name);
				m_sendData = payload.get() == 1;
				return "START_SESSION " + new String(name, StandardCharsets.UTF_8) + " " + m_sendData;
			case 4:
				return "STOP_SESSION";
			default:
				return "unknown packet " + id + " (" + payload.limit() + " bytes)";
		}
	}
	
	private static synchronized void command(String line) throws IOException
	{
		if (line.startsWith("{"))
			send(0x00010002, string(line));
		else if (line.matches("state [01] [01]"))
		{
			m_tracking = line.charAt(6) == '1';
			m_sendData = line.charAt(8) == '1';
			sendState();
		}
		else if (line.startsWith("push ") && line.length() > 5)
			send(0x00010003, string(line.substring(5)));
		else if (line.equals("pop"))
			send(0x00010004, new byte[0]);
		else if (line.equals("export"))
			send(0x00010005, new byte[0]);
		else if (line.equals("clear"))
			send(0x00010006, new byte[0]);
		else
			System.out.println("usage: state T D (0 or 1) | push NAME | pop | export | clear | {json}");
	}
	
	private static synchronized void sendState() throws IOException
	{
		send(0x00010001, new byte[] { (byte) (m_tracking ? 1 : 0), (byte) (m_sendData ? 1 : 0) });
	}
	
	private static synchronized void send(int id, byte[] payload) throws IOException
	{
		if (m_out == null)
		{
			System.out.println("not connected");
			return;
		}
		m_out.write(ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(payload.length).put(payload).array());
	}
	
	private static byte[] string(String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
	}
}
