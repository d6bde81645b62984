/*
 * Swing panel module that starts and stops capture sessions on a connected remote, collects the
 * JSON strings it streams into Session objects, and shows them filtered and pretty-printed.
 * Incoming packets arrive in parse, which appends data to the session at m_currentSession and
 * mirrors it into the visible request list when that session is selected. Outgoing commands go out
 * through send with a PacketWriter. m_currentSession indexes m_sessionList and is -1 whenever no
 * session is recording, so every path that adds, closes or removes sessions must keep that index
 * in step. Sessions can also be saved to or loaded from files, and the last used directory is kept
 * in the panel's properties.
 */
package fenverex;

import debugger.DataInputStreamLE;
import debugger.MainPanel;
import debugger.Module;
import debugger.Packet;
import debugger.PacketWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONObject;

public class GLWT20Module extends Module
{
	/**
	 * Command ids written into outgoing packets: START_SESSION carries a name and a data flag,
	 * TOGGLE_SENDING_DATA a single flag byte, and STOP_SESSION no payload.
	 */
	static final int TOGGLE_CONNECTION_TRACKING = 1;
	static final int TOGGLE_SENDING_DATA = 2;
	static final int START_SESSION = 3;
	static final int STOP_SESSION = 4;
	
	/**
	 * Packet ids received from the remote and dispatched in parse.
	 */
	static final int REMOTE_STATE = 0x00010001;
	static final int CONNECTION_PACKET = 0x00010002;
	static final int PUSH_SESSION = 0x00010003;
	static final int POP_SESSION = 0x00010004;
	static final int EXPORT_LAST_SESSION = 0x00010005;
	static final int CLEAR_ALL_SESSION = 0x00010006;
	
	/**
	 * Set from the first byte of a REMOTE_STATE packet, where 1 means true.
	 */
	private boolean m_trackConnection;
	/**
	 * Index into m_sessionList of the session that receives CONNECTION_PACKET data, or -1 when
	 * none is recording.
	 */
	private int m_currentSession;
	private DefaultListModel m_sessionList;
	/**
	 * Model behind listRequest; holds the selected session's entries that pass the filter, rebuilt
	 * by updateRequestList and appended to by parse.
	 */
	private DefaultListModel m_requestList = new DefaultListModel();
	/**
	 * Folder for the file dialogs and for EXPORT_LAST_SESSION; while it is empty, export does
	 * nothing.
	 */
	private String m_lastDirectory;
	
    public GLWT20Module(MainPanel parentPanel)
    {
    	super(parentPanel, "GLWT20", "Fenverex 2.0", "/glwt20.png");
        initComponents();
        // No session is live until Start is pressed or a PUSH_SESSION arrives.
        m_currentSession = -1;
        m_lastDirectory = parentPanel.getProperty("GLWT20_lastDirectory", "");
        
        m_sessionList = new DefaultListModel();
        m_sessionJList.setModel(m_sessionList);
        m_sessionJList.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Selecting a session rebuilds the request list, and Save and Close are enabled
				// only while a session is selected.
				updateRequestList((Session)m_sessionJList.getSelectedValue());
				
				if(m_sessionJList.getSelectedValue() != null)
				{
					btnSave.setEnabled(true);
					btnClose.setEnabled(true);
				}
				else
				{
					btnSave.setEnabled(false);
					btnClose.setEnabled(false);
				}
			}
		});
        
        listRequest.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if(listRequest.getSelectedValue() != null)
				{
					// Each entry must be a JSON object holding request and response objects; each
					// is shown indented by two spaces in its own tab.
					String currentRequest = (String) listRequest.getSelectedValue();
					JSONObject jsonObject = new JSONObject(currentRequest);
				
					JSONObject requestObject = jsonObject.getJSONObject("request");
					textRequest.setText(requestObject.toString(2));
					
					JSONObject responseObject = jsonObject.getJSONObject("response");
					textResponse.setText(responseObject.toString(2));
				}
				else
				{
					textRequest.setText("");
					textResponse.setText("");
				}
			}
		});
        
        // Any change of the check box model, including the setSelected in REMOTE_STATE, sends the
        // current flag to the remote.
        cbData.addChangeListener(new ChangeListener() {		
			@Override
			public void stateChanged(ChangeEvent changeEvent) {
				requestToggleData();
			}
		});
        
        // Every edit of the filter text rebuilds the list from the selected session, so filtering
        // is live without pressing Enter.
        textFilter.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateRequestList((Session)m_sessionJList.getSelectedValue());
			}
			
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateRequestList((Session)m_sessionJList.getSelectedValue());
			}
			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				updateRequestList((Session)m_sessionJList.getSelectedValue());
			}
		});
    }
    
	@Override
	public void parse(Packet packet, DataInputStreamLE in) throws IOException {
		switch(packet.m_id)
		{
			case REMOTE_STATE: 
			{
				// Two flag bytes, each 1 for true: first the tracking state, then whether data
				// sending is on.
				m_trackConnection = in.readByte() == 1;
				cbData.setSelected(in.readByte() == 1);
			} break;
			
			case CONNECTION_PACKET:
			{
				// The payload is a little-endian length followed by that many UTF-8 bytes; it is
				// read before the session check, so data arriving with no live session is dropped.
				int size = in.readIntLE();
				System.err.println("Got " + size);
				byte[] strarray = new byte[size];
				in.read(strarray, 0, size);
				
				if(m_currentSession >= 0)
				{				
					String msg = new String(strarray, 0, size, "UTF-8");
			    	((Session)m_sessionList.elementAt(m_currentSession)).PushEvent(msg);
				
					// Only the selected session's view is extended, using the same
					// case-insensitive substring test as updateRequestList; an empty filter text
					// matches every message.
					if(m_sessionJList.isSelectedIndex(m_currentSession))
					{
						Session currentSession = (Session)m_sessionList.elementAt(m_currentSession);
						if(!toggleFilter.isSelected() || msg.toLowerCase().contains(textFilter.getText().toLowerCase()))
							m_requestList.addElement(currentSession.getLastRequest());
					}
				}
			} break;
			
			case PUSH_SESSION:
			{
				// The remote started a session: it becomes the live, selected session, and the
				// local Send Data setting is sent back so both ends agree.
				String sessionName = in.readString();   			
				m_sessionList.addElement(new Session(sessionName));
				m_currentSession = m_sessionList.size() - 1;
				m_sessionJList.setSelectedIndex(m_currentSession);

				btnStart.setText("Stop");
				
				try {
					PacketWriter pw = new PacketWriter(TOGGLE_SENDING_DATA);
					pw.writeByte(cbData.isSelected() ? 1 : 0);
					send(pw);
				} catch (IOException e) {
				}
				
			} break;
			
			case POP_SESSION:
			{
				CloseCurrentSession();
			} break;
			
			case EXPORT_LAST_SESSION:
			{
				// Exports only when a folder has been remembered; a session titled abc is written
				// as abc.json in that folder, with its entries back to back and no separator.
				if(m_sessionList.size() > 0 && m_lastDirectory.length() > 0 )
				{
					Session lastSession = (Session) m_sessionList.lastElement();
					
					File directory = new File(m_lastDirectory);
					File file = new File(directory, lastSession + ".json");
					// Skips the write when the title, for instance one containing ../, resolves
					// outside the remembered folder.
					if(isInsideDirectory(directory, file))
					{
						PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
						
						for(int i = 0; i < lastSession.requestCount(); i++)
							out.print(lastSession.getRequest(i));
						out.close();
					}
				}
			} break;
			
			case CLEAR_ALL_SESSION:
			{
				// Closes the live session before clearing, so m_currentSession is reset to -1
				// instead of pointing into an empty list.
				CloseCurrentSession();
				m_sessionList.clear();
				m_requestList.clear();
			} break;
		}
		
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the added trailing separator
	 * stops a sibling such as /data/logs2/x.json from matching the folder /data/logs.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		String directoryPath = directory.getCanonicalPath();
		if(!directoryPath.endsWith(File.separator))
			directoryPath += File.separator;
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	@Override
	public void onConnectionStateChanged(boolean connectionState) {
		// Start is usable only while connected, and any live session is closed locally on every
		// connection change without sending STOP_SESSION.
		btnStart.setEnabled(connectionState);
		CloseCurrentSession();
	}
	
	private void CloseCurrentSession()
	{
		// With a live session, it calls Session.Close and resets the index;
		// updateRequestList(null) leaves the shown entries as they are. The button is relabelled
		// Start even when nothing was live.
		if(m_currentSession >= 0)
		{
			((Session)m_sessionList.elementAt(m_currentSession)).Close();
			updateRequestList(null);
			m_currentSession = -1;
		}
		
		btnStart.setText("Start");
	}

	/**
	 * Stores the folder under the same key the constructor reads.
	 */
	public void saveProperties(Properties props)
	{	
		props.setProperty("GLWT20_lastDirectory", m_lastDirectory);
	}
	
	void requestToggleTracking()
	{
		try
		{
			// Works as a toggle: a live session is stopped on the remote and closed locally,
			// otherwise a new one is started.
			if(m_currentSession != -1)
			{
				PacketWriter pw = new PacketWriter(STOP_SESSION);
				send(pw);
				
				CloseCurrentSession();
			}
			else
			{
				// The session name is the local time to the second with underscore-separated
				// fields, and it becomes the default file name for Save and export.
				DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				Date date = new Date();
				String sessionName = dateFormat.format(date);   			
		
				PacketWriter pw = new PacketWriter(START_SESSION);
				pw.writeString(sessionName);
				pw.writeByte(cbData.isSelected() ? 1 : 0);
				send(pw);
				
				// The session is added locally as soon as START_SESSION is sent, without waiting
				// for any reply.
				m_sessionList.addElement(new Session(sessionName));
				m_currentSession = m_sessionList.size() - 1;
				m_sessionJList.setSelectedIndex(m_currentSession);
				
				btnStart.setText("Stop");
			}
		}
		catch (IOException e)
		{
		}
	}

	void requestToggleData() {
		try
		{
			PacketWriter pw = new PacketWriter(TOGGLE_SENDING_DATA);
			pw.writeByte(cbData.isSelected() ? 1 : 0);
			send(pw);
		}
		catch (IOException e)
		{
		} 
	}
	
	private void updateRequestList(Session currentSession)
	{
		// A null session leaves the list untouched, so a call with nothing selected changes
		// nothing.
		if(currentSession != null)
		{
			m_requestList.clear();
			
			// Filtering applies only when the toggle is on and the text is non-empty; the match is
			// a case-insensitive substring test on the raw entry text.
			if(toggleFilter.isSelected() && !textFilter.getText().isEmpty())
			{
				String pattern = textFilter.getText().toLowerCase();
				
				for(int i = 0; i < currentSession.requestCount(); i++)
					if(currentSession.getRequest(i).toLowerCase().contains(pattern))
						m_requestList.addElement(currentSession.getRequest(i));
			}
			else
			{
				for(int i = 0; i < currentSession.requestCount(); i++)
					m_requestList.addElement(currentSession.getRequest(i));
			}
			
			// The detail tabs are cleared because the earlier selection in listRequest no longer
			// exists after the rebuild.
			textRequest.setText("");
			textResponse.setText("");
		}
	}
	
    /**
     * Builds a toolbar along the top and, below it, a split with the session list on the left and,
     * on the right, the request list above the Request and Response tabs. Start, Save, Close and
     * the filter field begin disabled; they are enabled by the connection state, a session
     * selection and the Filter toggle respectively.
     */
    private void initComponents()
    {

        jPanel1 = new JPanel();
        btnStart = new JButton();
        cbData = new JCheckBox();
        btnSave = new JButton();
        btnOpen = new JButton();
        btnClose = new JButton();
        textFilter = new JTextField();
        toggleFilter = new JToggleButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane2 = new JScrollPane();
        m_sessionJList = new JList();
        jSplitPane2 = new JSplitPane();
        tabbedPane = new JTabbedPane();
        jScrollPane4 = new JScrollPane();
        textRequest = new JTextArea();
        jScrollPane5 = new JScrollPane();
        textResponse = new JTextArea();
        jScrollPane3 = new JScrollPane();
        listRequest = new JList();

        setLayout(new BorderLayout());

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        btnStart.setText("Start");
        btnStart.setEnabled(false);
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });
        jPanel1.add(btnStart);

        cbData.setText("Send Data");
        jPanel1.add(cbData);

        btnSave.setText("Save");
        btnSave.setEnabled(false);
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        jPanel1.add(btnSave);

        btnOpen.setText("Open");
        btnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenActionPerformed(evt);
            }
        });
        jPanel1.add(btnOpen);

        btnClose.setText("Close");
        btnClose.setEnabled(false);
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel1.add(btnClose);

        textFilter.setEnabled(false);
        textFilter.setMinimumSize(new Dimension(150, 20));
        textFilter.setName(""); // NOI18N
        textFilter.setPreferredSize(new Dimension(150, 20));
        textFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textFilterActionPerformed(evt);
            }
        });
        jPanel1.add(textFilter);

        toggleFilter.setText("Filter");
        toggleFilter.setToolTipText("");
        toggleFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toggleFilterActionPerformed(evt);
            }
        });
        jPanel1.add(toggleFilter);

        add(jPanel1, BorderLayout.PAGE_START);

        m_sessionJList.setBorder(BorderFactory.createTitledBorder("Session"));
        m_sessionJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_sessionJList.setMinimumSize(new Dimension(150, 103));
        m_sessionJList.setName("");
        m_sessionJList.setPreferredSize(new Dimension(150, 103));
        jScrollPane2.setViewportView(m_sessionJList);

        jSplitPane1.setLeftComponent(jScrollPane2);

        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);

        textRequest.setColumns(20);
        textRequest.setRows(5);
        jScrollPane4.setViewportView(textRequest);
        textRequest.getAccessibleContext().setAccessibleName("");

        tabbedPane.addTab("Request", jScrollPane4);

        textResponse.setColumns(20);
        textResponse.setRows(5);
        jScrollPane5.setViewportView(textResponse);

        tabbedPane.addTab("Response", jScrollPane5);

        jSplitPane2.setBottomComponent(tabbedPane);
        tabbedPane.getAccessibleContext().setAccessibleName("tabPane");
        tabbedPane.getAccessibleContext().setAccessibleDescription("");

        listRequest.setModel(m_requestList);
        jScrollPane3.setViewportView(listRequest);

        jSplitPane2.setTopComponent(jScrollPane3);

        jSplitPane1.setRightComponent(jSplitPane2);

        add(jSplitPane1, BorderLayout.CENTER);
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
    	// Saves the selected session, which need not be the live one.
    	int index = m_sessionJList.getSelectedIndex();
    	
    	if(index >= 0)
    	{
    		try
			{
    			JFileChooser chooser = new JFileChooser(m_lastDirectory);
    			chooser.setSelectedFile(new File(m_sessionList.elementAt(index) + ".json"));
    			if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    			{
    				// Remembered so the next dialog and EXPORT_LAST_SESSION use this folder.
    				m_lastDirectory = chooser.getSelectedFile().getParent();
    				String filename = chooser.getSelectedFile().getAbsolutePath();
    				PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(filename)));
    				Session currentSession = (Session) m_sessionList.elementAt(index);
    				
    				// Entries are printed back to back without separators, so Open later reads the
    				// whole file as one entry.
    				for(int i = 0; i < currentSession.requestCount(); i++)
    					out.print(currentSession.getRequest(i));
    				out.close();
    				
    				// The session is renamed to the chosen file name, extension included, and
    				// repaint shows the new title in the list.
    				currentSession.SetName(chooser.getSelectedFile().getName());
    				m_sessionJList.repaint();
    			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    	}
    }

    private void btnCloseActionPerformed(ActionEvent evt) {
    	int index = m_sessionJList.getSelectedIndex();
    	
    	if(index >= 0)
    	{
    		// Closing the live session stops it on the remote first. Removing an earlier session
    		// shifts the live index down: live index 3 with index 1 removed becomes 2.
    		if(index == m_currentSession)
    			requestToggleTracking();
    		else if(index < m_currentSession)
    			m_currentSession--;
    		m_sessionList.removeElementAt(index);
    		// Removal changes the selection, so the request view is emptied.
    		m_requestList.clear();
    	}
    }

    private void btnOpenActionPerformed(ActionEvent evt) {
    	JFileChooser chooser = new JFileChooser(m_lastDirectory);
    	chooser.setMultiSelectionEnabled(true);
    	if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    	{
    		File[] f = chooser.getSelectedFiles();
    		
    		for(int i = 0; i < f.length; i++)
    		{
    			// Each chosen file becomes a session that is not live, titled with its file name.
    			Session session = new Session(f[i].getName());
    			
    			try (FileInputStream fis = new FileInputStream(f[i]))
    			{
    				FileChannel fc = fis.getChannel();
    				// Maps the whole file read-only and decodes it with the platform default
    				// charset into a single entry, however many saved entries it holds.
    				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
    				
    				session.PushEvent(Charset.defaultCharset().decode(bb).toString());   
    				m_sessionList.addElement(session);
    			} 
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}    			
    		}
    		
    		m_lastDirectory = chooser.getSelectedFile().getParent();
    	}
    }

    private void btnStartActionPerformed(ActionEvent evt) {
    	requestToggleTracking();
    }

    private void toggleFilterActionPerformed(ActionEvent evt) {
    	// The filter field is editable only while the toggle is on, and the list is rebuilt to
    	// apply or drop the filter.
    	textFilter.setEnabled(toggleFilter.isSelected());
    	updateRequestList((Session)m_sessionJList.getSelectedValue());
    }

    /**
     * Pressing Enter in the field rebuilds the list as well.
     */
    private void textFilterActionPerformed(ActionEvent evt) {
    	updateRequestList((Session)m_sessionJList.getSelectedValue());
    }

    // Variables declaration - do not modify
    private JButton btnClose;
    private JButton btnOpen;
    private JButton btnSave;
    private JButton btnStart;
    private JCheckBox cbData;
    private JPanel jPanel1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    /**
     * listRequest shows m_requestList; m_sessionJList shows m_sessionList and allows a single
     * selection.
     */
    private JList listRequest;
    private JList m_sessionJList;
    private JTabbedPane tabbedPane;
    private JTextField textFilter;
    private JTextArea textRequest;
    private JTextArea textResponse;
    private JToggleButton toggleFilter;
    // End of variables declaration
}
