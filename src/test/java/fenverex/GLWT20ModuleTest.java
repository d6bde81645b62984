/*
 * Checks the debugger end to end through the widgets a user drives. Each test points the
 * debugger.properties system property at a file in a fresh temp directory. connect writes the
 * module's last directory there before dial builds a new MainPanel, because the panel reads the
 * file only when it is built. appSend and appRead use the same frame format as MainPanel and
 * PacketWriter. edt runs every Swing access on the event thread, and waitFor polls until the
 * debugger's asynchronous handling of a packet shows in the widgets.
 */
package fenverex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import debugger.Main;
import debugger.MainPanel;

// The test plays the app: it listens on a free local port, and a real MainPanel with a real
// GLWT20Module connects to it and is driven on the Swing thread as a user drives it.
public class GLWT20ModuleTest
{
	/**
	 * Two recorded requests with different statuses; B's URL is mixed case, and the filter test
	 * matches it against upper-case text.
	 */
	static final String A = "{\"request\":{\"url\":\"/alpha\"},\"response\":{\"status\":200}}";
	static final String B = "{\"request\":{\"url\":\"/Beta\"},\"response\":{\"status\":404}}";
	
	@TempDir
	File m_dir;
	private File m_properties;
	private ServerSocket m_server;
	private Socket m_app;
	private DataInputStream m_appIn;
	private MainPanel m_panel;
	
	@BeforeEach
	void setUp() throws Exception
	{
		m_properties = new File(m_dir, "debugger.properties");
		System.setProperty("debugger.properties", m_properties.getPath());
		// Port 0 lets the system pick a free port. The backlog of 1 lets the debugger's blocking
		// connect, made on the Swing thread, finish before the test thread calls accept.
		m_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}
	
	@AfterEach
	void tearDown() throws IOException
	{
		m_server.close();
		if (m_app != null)
			m_app.close();
	}
	
	@Test
	void startShowsTheTabAndExitStoresTheLastDirectory() throws Exception
	{
		Files.writeString(m_properties.toPath(), "GLWT20_lastDirectory=/remembered\n");
		// main only queues the window's creation, hence the wait for a showing frame.
		Main.main(new String[0]);
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().equals("Debugger")));
		Frame frame = edt(() -> Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Debugger")).findFirst().get());
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		assertEquals("Fenverex 2.0", tabs.getTitleAt(0));
		assertTrue(tabs.getIconAt(0).getIconWidth() > 0);
		
		// With the file gone, the later read shows that closing wrote it anew.
		m_properties.delete();
		// The closing event is handled synchronously on the Swing thread, so the file is written
		// by the time edt returns.
		edt(() -> { frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)); return null; });
		assertTrue(Files.readString(m_properties.toPath()).contains("GLWT20_lastDirectory=/remembered"));
	}
	
	@Test
	void connectEnablesStartAndEitherSideEndsTheConnection() throws Exception
	{
		connect("");
		appSend(GLWT20Module.REMOTE_STATE, (byte) 0, (byte) 1);
		waitFor(() -> button("Send Data").isSelected() && button("Start").isEnabled());
		click("Start");
		appRead(GLWT20Module.START_SESSION);
		
		// Closing the app's side ends the debugger's reader with end of stream; its cleanup then
		// shows Disconnected, and the test expects Start to be disabled.
		m_app.close();
		waitFor(() -> button("Start") != null && !button("Start").isEnabled() && find(m_panel, JLabel.class).get(0).getText().equals("Disconnected"));
		
		connect("");
		click("Disconnect");
		// -1 means the debugger closed its end; Disconnect closes the socket before click returns.
		assertEquals(-1, m_appIn.read());
		waitFor(() -> !button("Start").isEnabled() && button("Connect") != null);
	}
	
	@Test
	void connectToNothingSaysWhyAndKeepsStartDisabled() throws Exception
	{
		int port = m_server.getLocalPort();
		// The closed port refuses the connection. Connecting runs inside the click, so the error
		// text is set before click returns.
		m_server.close();
		dial(port);
		assertTrue(edt(() -> find(m_panel, JLabel.class).get(0).getText()).startsWith("Cannot connect"));
		assertFalse(edt(() -> button("Start").isEnabled()));
	}
	
	@Test
	void startSendsTheDatedSessionAndStopEndsIt() throws Exception
	{
		connect("");
		click("Start");
		ByteBuffer start = appRead(GLWT20Module.START_SESSION);
		String name = string(start);
		// The name is four digits followed by five groups, each an underscore and two digits.
		assertTrue(name.matches("\\d{4}(_\\d\\d){5}"), name);
		// The byte after the name is the send-data flag, expected to be 0 because Send Data was
		// never switched on.
		assertEquals(0, start.get());
		assertEquals(List.of(name), items(true));
		assertEquals(name, edt(() -> String.valueOf(list(true).getSelectedValue())));
		
		click("Stop");
		assertEquals(0, appRead(GLWT20Module.STOP_SESSION).remaining());
		waitFor(() -> button("Start") != null);
	}
	
	@Test
	void sendDataSendsItsFlag() throws Exception
	{
		connect("");
		click("Send Data");
		// appRead skips other ids and this loop skips flags of 0; if no 1 arrives, the 5-second
		// read timeout fails the test.
		while (appRead(GLWT20Module.TOGGLE_SENDING_DATA).get() != 1)
			;
	}
	
	@Test
	void recordJoinsTheOpenSessionAndIsDroppedWithNone() throws Exception
	{
		connect("");
		push("first");
		// A joins session first. The B sent after the pop has no open session and is dropped, so
		// the later B is the only request in session second.
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		appSend(GLWT20Module.POP_SESSION);
		appSend(GLWT20Module.CONNECTION_PACKET, string(B));
		push("second");
		appSend(GLWT20Module.CONNECTION_PACKET, string(B));
		// The request list is expected to show the newest pushed session until another one is
		// selected.
		waitFor(() -> items(false).equals(List.of(B)));
		edt(() -> { list(true).setSelectedIndex(0); return null; });
		assertEquals(List.of(A), items(false));
	}
	
	@Test
	void selectingARequestShowsItsRequestAndResponse() throws Exception
	{
		connect("");
		push("s");
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		waitFor(() -> items(false).size() == 1);
		edt(() -> { list(false).setSelectedIndex(0); return null; });
		List<JTextArea> texts = edt(() -> find(m_panel, JTextArea.class));
		// The request and response objects are shown reformatted, with a space after each colon.
		assertEquals("{\"url\": \"/alpha\"}", texts.get(0).getText());
		assertEquals("{\"status\": 200}", texts.get(1).getText());
	}
	
	@Test
	void filterKeepsTheRequestsThatContainItsTextInAnyCase() throws Exception
	{
		connect("");
		push("s");
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		appSend(GLWT20Module.CONNECTION_PACKET, string(B));
		waitFor(() -> items(false).size() == 2);
		click("Filter");
		// Index 1, because the address field comes first in the depth-first search.
		edt(() -> { find(m_panel, JTextField.class).get(1).setText("BETA"); return null; });
		assertEquals(List.of(B), items(false));
		click("Filter");
		assertEquals(List.of(A, B), items(false));
	}
	
	@Test
	void appPushesAndPopsSessions() throws Exception
	{
		connect("");
		push("pushed");
		// Pushing a session is expected to make the debugger send TOGGLE_SENDING_DATA with 0.
		assertEquals(0, appRead(GLWT20Module.TOGGLE_SENDING_DATA).get());
		assertEquals(List.of("pushed"), items(true));
		waitFor(() -> button("Stop") != null);
		appSend(GLWT20Module.POP_SESSION);
		waitFor(() -> button("Start") != null);
	}
	
	@Test
	void exportWritesTheLastSessionIntoTheLastDirectoryOnly() throws Exception
	{
		File inside = new File(m_dir, "in");
		inside.mkdir();
		connect(inside.getPath());
		// A name that climbs out of the directory must not be written; only last.json, inside it,
		// may appear.
		push("../out");
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		appSend(GLWT20Module.EXPORT_LAST_SESSION);
		push("last");
		appSend(GLWT20Module.CONNECTION_PACKET, string(B));
		appSend(GLWT20Module.EXPORT_LAST_SESSION);
		File last = new File(inside, "last.json");
		waitFor(() -> last.exists());
		assertEquals(B, Files.readString(last.toPath()));
		assertFalse(new File(m_dir, "out.json").exists());
		
		connect("");
		// nanoTime makes a clash with an existing file unlikely. With an empty last directory,
		// nothing may be written at the root or in the working directory.
		String name = "unknown" + System.nanoTime();
		push(name);
		appSend(GLWT20Module.EXPORT_LAST_SESSION);
		// Packets are handled in order, so once the clear has emptied the list, the export before
		// it has been handled too.
		appSend(GLWT20Module.CLEAR_ALL_SESSION);
		waitFor(() -> items(true).isEmpty());
		assertFalse(new File("/", name + ".json").exists());
		assertFalse(new File(name + ".json").exists());
	}
	
	@Test
	void clearEmptiesBothLists() throws Exception
	{
		connect("");
		push("one");
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		waitFor(() -> items(false).size() == 1);
		appSend(GLWT20Module.CLEAR_ALL_SESSION);
		waitFor(() -> items(true).isEmpty() && items(false).isEmpty());
		waitFor(() -> button("Start") != null);
	}
	
	@Test
	void saveWritesTheSessionRenamesItAndRemembersTheDirectory() throws Exception
	{
		connect("");
		push("s");
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		waitFor(() -> items(false).size() == 1);
		File saved = new File(m_dir, "saved.json");
		approve("Save", saved);
		// Saving renames the session to the chosen file's name.
		waitFor(() -> items(true).equals(List.of("saved.json")));
		assertEquals(A, Files.readString(saved.toPath()));
		edt(() -> { m_panel.saveProperties(); return null; });
		// The saved file's directory becomes the remembered last directory.
		assertTrue(Files.readString(m_properties.toPath()).contains("GLWT20_lastDirectory=" + m_dir.getPath()));
	}
	
	@Test
	void openMakesASessionOfEachFile() throws Exception
	{
		File a = new File(m_dir, "a.json");
		File b = new File(m_dir, "b.json");
		Files.writeString(a.toPath(), A);
		Files.writeString(b.toPath(), B);
		connect("");
		approve("Open", a, b);
		waitFor(() -> items(true).equals(List.of("a.json", "b.json")));
		edt(() -> { list(true).setSelectedIndex(1); return null; });
		assertEquals(List.of(B), items(false));
	}
	
	@Test
	void closeRemovesTheSelectedSession() throws Exception
	{
		connect("");
		push("one");
		push("two");
		edt(() -> { list(true).setSelectedIndex(0); return null; });
		click("Close");
		assertEquals(List.of("two"), items(true));
		// A joins two, the only open session left.
		appSend(GLWT20Module.CONNECTION_PACKET, string(A));
		edt(() -> { list(true).setSelectedIndex(0); return null; });
		waitFor(() -> items(false).equals(List.of(A)));
		
		// Closing the open session also sends STOP_SESSION with an empty payload.
		click("Close");
		assertEquals(0, appRead(GLWT20Module.STOP_SESSION).remaining());
		waitFor(() -> button("Start") != null);
	}
	
	private void connect(String lastDirectory) throws Exception
	{
		// Closing the earlier app socket makes the old panel's reader see end of stream and reset
		// itself.
		if (m_app != null)
			m_app.close();
		// Written before dial, since the new panel reads the file when it is built.
		Files.writeString(m_properties.toPath(), "GLWT20_lastDirectory=" + lastDirectory + "\n");
		dial(m_server.getLocalPort());
		m_app = m_server.accept();
		// A packet that never comes ends appRead with a timeout after 5 seconds instead of hanging
		// the test.
		m_app.setSoTimeout(5000);
		m_appIn = new DataInputStream(m_app.getInputStream());
	}
	
	private void dial(int port) throws Exception
	{
		// Builds a fresh panel that is not shown in any frame, and types the port into the address
		// field, the first text field found.
		edt(() ->
		{
			m_panel = new MainPanel();
			new GLWT20Module(m_panel);
			find(m_panel, JTextField.class).get(0).setText("localhost:" + port);
			return null;
		});
		click("Connect");
	}
	
	private void push(String name) throws Exception
	{
		appSend(GLWT20Module.PUSH_SESSION, string(name));
		waitFor(() -> items(true).contains(name));
	}
	
	private void approve(String text, File... files) throws Exception
	{
		// invokeLater, not edt: the chooser is modal, so the click does not return until the
		// chooser closes, and the test thread must stay free to find and approve it.
		SwingUtilities.invokeLater(() -> button(text).doClick());
		Callable<JFileChooser> dialog = () -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
			.flatMap(w -> find(w, JFileChooser.class).stream()).findFirst().orElse(null);
		waitFor(() -> dialog.call() != null);
		edt(() ->
		{
			JFileChooser chooser = dialog.call();
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
			return null;
		});
	}
	
	private void appSend(int id, byte... payload) throws IOException
	{
		// Frames a packet as MainPanel.read expects: little-endian id, payload length, then the
		// payload.
		m_app.getOutputStream().write(ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
			.putInt(id).putInt(payload.length).put(payload).array());
	}
	
	private ByteBuffer appRead(int id) throws IOException
	{
		// Reads frames until one has the wanted id, discarding the others, and returns its payload
		// as a little-endian buffer positioned at its start.
		while (true)
		{
			int read = Integer.reverseBytes(m_appIn.readInt());
			byte[] payload = new byte[Integer.reverseBytes(m_appIn.readInt())];
			m_appIn.readFully(payload);
			if (read == id)
				return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		}
	}
	
	/**
	 * Encodes a string as PacketWriter.writeString does: little-endian byte length, then the UTF-8
	 * bytes.
	 */
	private static byte[] string(String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
	}
	
	private static String string(ByteBuffer payload)
	{
		// Advances payload past the string, so the fields after it can be read next.
		byte[] bytes = new byte[payload.getInt()];
		payload.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
	
	private void click(String text) throws Exception
	{
		edt(() -> { button(text).doClick(); return null; });
	}
	
	private AbstractButton button(String text)
	{
		// Gives null when no button has that text; tests use this to wait for Start and Stop to
		// swap.
		return find(m_panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}
	
	private JList<?> list(boolean sessions)
	{
		// instanceof binds tighter than ==, so the session list is the one with a TitledBorder and
		// the request list is the one without.
		return find(m_panel, JList.class).stream().filter(l -> l.getBorder() instanceof TitledBorder == sessions).findFirst().get();
	}
	
	private List<String> items(boolean sessions) throws Exception
	{
		return edt(() ->
		{
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < list(sessions).getModel().getSize(); i++)
				items.add(String.valueOf(list(sessions).getModel().getElementAt(i)));
			return items;
		});
	}
	
	/**
	 * Depth-first, each child before its own children, in component order; tests index the result,
	 * so this order matters.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
	
	private static <T> T edt(Callable<T> call) throws Exception
	{
		// invokeAndWait cannot be called from the Swing thread, so a call that is already on it
		// runs directly.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
	
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 checks 50 ms apart, about 5 seconds, then one last check that fails the test
		// if the condition is still false.
		for (int i = 0; i < 100 && !edt(condition); i++)
			Thread.sleep(50);
		assertTrue(edt(condition));
	}
}
