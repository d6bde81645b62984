/*
 * Reads little-endian wire values: readIntLE swaps the big-endian readInt, so bytes 01 00 00 00
 * give 1, and readString reads such a length, then that many UTF-8 bytes.
 */
package debugger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataInputStreamLE extends DataInputStream
{
	public DataInputStreamLE(InputStream in)
	{
		super(in);
	}
	
	public int readIntLE() throws IOException
	{
		return Integer.reverseBytes(readInt());
	}
	
	public String readString() throws IOException
	{
		byte[] bytes = new byte[readIntLE()];
		readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
