/*
 * Owns the connection and the settings that all modules share. Settings load from a properties
 * file when the panel is built, and saveProperties writes them back after each module has added
 * its own. Connecting opens a socket on the Swing thread and starts a reader thread. The reader
 * cuts the stream into packets and hands each one, in arrival order, back to the Swing thread,
 * which passes it to every module. When reading ends, the reset of m_socket and the widgets is
 * also queued to the Swing thread, so the reader thread itself changes no field.
 */
package debugger;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MainPanel extends JPanel
{
	/**
	 * Read at construction, so the system property must be set before a panel is built; the
	 * default path is relative to the working directory.
	 */
	private String m_propertiesFile = System.getProperty("debugger.properties", "debugger.properties");
	private Properties m_properties = new Properties();
	private List<Module> m_modules = new ArrayList<Module>();
	private Socket m_socket;
	
	private JTextField m_address;
	private JButton m_connect = new JButton("Connect");
	private JLabel m_status = new JLabel();
	private JTabbedPane m_tabs = new JTabbedPane();
	
	public MainPanel()
	{
		super(new BorderLayout());
		// A missing or unreadable file is ignored, and every getProperty call then returns its
		// default.
		try (FileInputStream in = new FileInputStream(m_propertiesFile))
		{
			m_properties.load(in);
		}
		catch (IOException e)
		{
		}
		
		m_address = new JTextField(getProperty("address", "localhost:4545"), 20);
		m_connect.addActionListener(e -> connectOrDisconnect());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(m_address);
		top.add(m_connect);
		top.add(m_status);
		add(top, BorderLayout.PAGE_START);
		add(m_tabs, BorderLayout.CENTER);
	}
	
	public String getProperty(String key, String def)
	{
		return m_properties.getProperty(key, def);
	}
	
	public void saveProperties()
	{
		// Modules write their keys into the same Properties object first, so keys that were loaded
		// at start but that no module touches are stored again too.
		for (Module module : m_modules)
			module.saveProperties(m_properties);
		try (FileOutputStream out = new FileOutputStream(m_propertiesFile))
		{
			m_properties.store(out, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	void addModule(Module module, String title, Icon icon)
	{
		m_modules.add(module);
		m_tabs.addTab(title, icon, module);
	}
	
	void send(PacketWriter pw) throws IOException
	{
		// With no open connection the packet is dropped without an error.
		if (m_socket != null)
			m_socket.getOutputStream().write(pw.toByteArray());
	}
	
	private void connectOrDisconnect()
	{
		try
		{
			// This only closes the socket; the reader thread's next read then fails, and its
			// cleanup resets the button, the label and m_socket.
			if (m_socket != null)
			{
				m_socket.close();
				return;
			}
			String address = m_address.getText().trim();
			// The last colon splits host from port: "localhost:4545" gives host "localhost" and
			// port 4545; with no colon, substring(0, -1) throws and the catch shows the message.
			int colon = address.lastIndexOf(':');
			Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			m_socket = socket;
			m_connect.setText("Disconnect");
			m_status.setText("Connected");
			setConnected(true);
			
			// The reader is given the local socket, not the field, so it always works on this
			// connection. As a daemon it does not keep the JVM running.
			Thread reader = new Thread(() -> read(socket), "packet reader");
			reader.setDaemon(true);
			reader.start();
		}
		catch (Exception e)
		{
			m_status.setText("Cannot connect to " + m_address.getText() + ": " + e.getMessage());
		}
	}
	
	private void read(Socket socket)
	{
		try
		{
			DataInputStreamLE in = new DataInputStreamLE(new BufferedInputStream(socket.getInputStream()));
			while (true)
			{
				// A packet is a 4-byte little-endian id, a 4-byte little-endian payload length and
				// the payload; readFully blocks until the whole payload has arrived.
				int id = in.readIntLE();
				byte[] data = new byte[in.readIntLE()];
				in.readFully(data);
				Packet packet = new Packet(id, data);
				// invokeLater keeps the queue order, so modules see packets in the order they were
				// sent.
				SwingUtilities.invokeLater(() -> dispatch(packet));
			}
		}
		catch (Exception e)
		{
		}
		
		// Any failure ends the loop, including end of stream when the app closes and the socket
		// exception after Disconnect. The cleanup then runs on the Swing thread, where closing an
		// already closed socket does nothing.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			m_socket = null;
			m_connect.setText("Connect");
			m_status.setText("Disconnected");
			setConnected(false);
		});
	}
	
	private void dispatch(Packet packet)
	{
		for (Module module : m_modules)
		{
			try
			{
				// Each module gets its own stream over the same payload, so one module's reads do
				// not move another's position; an IOException from one module is printed and the
				// rest still get the packet.
				module.parse(packet, new DataInputStreamLE(new ByteArrayInputStream(packet.m_data)));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void setConnected(boolean connected)
	{
		for (Module module : m_modules)
			module.onConnectionStateChanged(connected);
	}
}
