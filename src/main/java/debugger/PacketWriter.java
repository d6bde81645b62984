/*
 * Builds one outgoing packet: the write methods fill the payload, and toByteArray puts the id and
 * the payload length, each as 4-byte little-endian, in front of it.
 */
package debugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PacketWriter
{
	private int m_id;
	private ByteArrayOutputStream m_payload = new ByteArrayOutputStream();
	
	public PacketWriter(int id)
	{
		m_id = id;
	}
	
	public void writeByte(int value) throws IOException
	{
		// Only the low 8 bits of value are written.
		m_payload.write(value);
	}
	
	public void writeString(String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		m_payload.write(intLE(bytes.length));
		m_payload.write(bytes);
	}
	
	byte[] toByteArray()
	{
		// Example: id 2 with a single writeByte(1) gives 9 bytes, 02 00 00 00, 01 00 00 00, 01.
		return ByteBuffer.allocate(8 + m_payload.size()).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(m_id).putInt(m_payload.size()).put(m_payload.toByteArray()).array();
	}
	
	private static byte[] intLE(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
