/*
 * Base of a debugger tab: the constructor registers it with the MainPanel, which then calls parse
 * and onConnectionStateChanged on the Swing thread; send goes out through the panel.
 */
package debugger;

import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public abstract class Module extends JPanel
{
	private MainPanel m_parent;
	
	public Module(MainPanel parent, String name, String title, String iconPath)
	{
		m_parent = parent;
		setName(name);
		parent.addModule(this, title, new ImageIcon(Module.class.getResource(iconPath)));
	}
	
	/**
	 * Every module receives every packet, so an implementation checks packet.m_id; in starts at
	 * the first payload byte.
	 */
	public abstract void parse(Packet packet, DataInputStreamLE in) throws IOException;
	
	public abstract void onConnectionStateChanged(boolean connected);
	
	public void saveProperties(Properties props)
	{
	}
	
	public void send(PacketWriter pw) throws IOException
	{
		m_parent.send(pw);
	}
}
