/*
 * Holds one received packet: its id and its payload, without the 8-byte header.
 */
package debugger;

public class Packet
{
	public int m_id;
	public byte[] m_data;
	
	public Packet(int id, byte[] data)
	{
		m_id = id;
		m_data = data;
	}
}
