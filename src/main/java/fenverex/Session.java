/*
 * A named, append-only list of captured strings for one recording or loaded file; toString returns
 * the title so Swing lists display it, and getLastRequest returns an empty string when nothing was
 * pushed.
 */
package fenverex;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	private String m_title;
	private List<String> m_data;
	
	Session(String title)
	{
		m_title = title;
		m_data = new ArrayList<String>();
	}
	
	public String toString()
	{
		return m_title;
	}
	
	public void SetName(String name)
	{
		m_title = name;
	}
	
	public String getLastRequest()
	{
		if(m_data.isEmpty())
			return "";
		return m_data.get(m_data.size() - 1);
	}
	
	public int requestCount()
	{
		return m_data.size();
	}
	
	public String getRequest(int index)
	{
		return m_data.get(index);
	}
		
	public void PushEvent(String evt)
	{
		System.out.println(evt);
		m_data.add(evt);
	}
	
	public void Close()
	{
		
	}
}
