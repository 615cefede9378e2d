/*
 * Drives GatewayTester end to end: each test opens a fresh window through its main method, reads
 * private fields and buttons by reflection, clicks on the Swing event thread, then checks the
 * window's text and what GatewayStub printed for each message it received. GatewayStub is started
 * once for the class with services 12 and 14. System.out is copied into stubOut, which is reset
 * before each test. Replies arrive on the program's own threads, so checks poll through awaitText
 * instead of reading at once. closeWindow sends a closing event to the window while it is still
 * displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through a real window opened by GatewayTester.main and driven by its own buttons,
 * against the gateway stand-in from stubs/, started once for the run with services 12 and 14.
 */
public class GatewayTesterJobsTest {

	/** What the stand-in printed: each message it received, with its link's name. */
	static final ByteArrayOutputStream stubOut = new ByteArrayOutputStream();
	/**
	 * The window for the current test, found by openWindow; field reads its private members.
	 */
	GatewayTester frame;

	@BeforeClass
	public static void startGatewayStub() throws Exception {
		// Keeps the real console so output still shows while each byte is also copied into
		// stubOut.
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				stubOut.write(b);
			}
		}, true));
		// GatewayStub.main returns once its listener threads run, so its ports stay open for every
		// test in the class.
		GatewayStub.main(new String[] {"12:CardA", "14:CardB"});
	}

	@Before
	public void openWindow() throws Exception {
		// Drops what earlier tests made GatewayStub print, so awaitText sees only this test's
		// messages.
		stubOut.reset();
		GatewayTester.main(new String[0]);
		// Running an empty task through invokeAndWait makes tasks queued on the event thread
		// before it, such as any main may post, finish first.
		onEdt(new Runnable() { public void run() {} });
		// Windows from earlier tests can still be listed after they close, so only a displayable
		// GatewayTester is taken; the last match wins.
		Frame[] frames = Frame.getFrames();
		for (int i=0; i<frames.length; i++) {
			if (frames[i] instanceof GatewayTester && frames[i].isDisplayable())
				frame = (GatewayTester) frames[i];
		}
		assertTrue(frame.getTitle().endsWith("Gateway Tester. Version 1.0"));
		((JTextField) field("txtIP")).setText("127.0.0.1");
	}

	@After
	public void closeWindow() throws Exception {
		// Some tests call this themselves before @After calls it again; a window that is no longer
		// displayable gets no second event.
		if (frame.isDisplayable())
			onEdt(new Runnable() { public void run() {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}});
	}

	@Test
	public void refreshFillsServicesFromTheGateway() throws Exception {
		refresh();
		// textOf puts a space after each combo item, hence the trailing blank.
		assertEquals("12(CardA) 14(CardB) ", textOf(field("comboCards")));
		awaitText(stubOut, "directory: <listNodes/>");
	}

	@Test
	public void refreshRejectsAnAddressThatIsNotAnIp() throws Exception {
		((JTextField) field("txtIP")).setText("abc");
		// A message dialog would block the click until it closes, so the click is posted with
		// invokeLater and this thread looks for the dialog instead.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			click("btnRefresh");
		}});
		JDialog dialog = null;
		// Up to 100 tries, 100 ms apart, so about 10 s.
		for (int i=0; i<100 && dialog==null; i++) {
			Thread.sleep(100);
			Window[] windows = Window.getWindows();
			for (int j=0; j<windows.length; j++) {
				if (windows[j] instanceof JDialog && windows[j].isShowing())
					dialog = (JDialog) windows[j];
			}
		}
		assertNotNull(dialog);
		// A JOptionPane dialog holds the option pane as its content pane's first component.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertTrue(((String) pane.getMessage()).endsWith("not a valid IP address"));
		dialog.dispose();
		// A rejected address must leave the directory socket unopened.
		assertNull(field("dsSocket"));
	}

	@Test
	public void connectOpensTheServiceAndAgainClosesIt() throws Exception {
		connectService();
		assertTrue(((AbstractButton) field("btnSend")).isEnabled());
		assertTrue(((AbstractButton) field("btnSelect")).isEnabled());
		awaitText(stubOut, "control: <openID>12</openID>");
		// A second click on the same button closes the service.
		click("btnConnectDisconnect");
		awaitText(stubOut, "control: <closeID/>");
		assertEquals("Connect", textOf(field("btnConnectDisconnect")));
	}

	@Test
	public void connectToAServiceTheGatewayLacksIsRefused() throws Exception {
		refresh();
		final JComboBox combo = (JComboBox) field("comboCards");
		onEdt(new Runnable() { public void run() {
			// GatewayStub has no service 99, so it answers <openID>99</openID> with <nack/>.
			combo.addItem("99(CardZ)");
			combo.setSelectedItem("99(CardZ)");
		}});
		click("btnConnectDisconnect");
		awaitText(field("txtOut"), "<openID>99</openID>\nRECEIVED: <nack/>");
		assertEquals("Connect", textOf(field("btnConnectDisconnect")));
		assertFalse(((AbstractButton) field("btnSend")).isEnabled());
	}

	@Test
	public void sendDeliversACommandAndLogsTheReply() throws Exception {
		connectService();
		((JTextField) field("txtCommand")).setText("<status/>");
		click("btnSend");
		awaitText(stubOut, "control: <status/>");
		// GatewayStub answers <nack/> to any control message it does not know, such as <status/>.
		awaitText(field("txtOut"), "SENT:           <status/>\nRECEIVED: <nack/>");
		String log = textOf(field("txtOut"));
		String heard = stubOut.toString();
		((JTextField) field("txtCommand")).setText("");
		click("btnSend");
		Thread.sleep(1500);
		assertEquals(log, textOf(field("txtOut")));
		assertEquals(heard, stubOut.toString());
	}

	@Test
	public void disconnectFromTheGatewayClosesBothLinks() throws Exception {
		connectService();
		Socket ds = (Socket) field("dsSocket");
		Socket control = (Socket) field("controlSocket");
		click("btnDisconnect");
		assertEquals("", textOf(field("comboCards")));
		assertTrue(((JTextField) field("txtIP")).isEnabled());
		assertTrue(ds.isClosed());
		assertTrue(control.isClosed());
	}

	@Test
	public void clearEmptiesThePane() throws Exception {
		refresh();
		click("btnClear");
		assertEquals("", textOf(field("txtOut")));
	}

	@Test
	public void closingTheWindowClosesBothLinks() throws Exception {
		connectService();
		Socket ds = (Socket) field("dsSocket");
		Socket control = (Socket) field("controlSocket");
		// Called directly so the sockets can be checked before @After runs.
		closeWindow();
		assertTrue(ds.isClosed());
		assertTrue(control.isClosed());
	}

	@Test
	public void closingTheWindowAfterTheServiceIsDisconnectedClosesTheDirectoryLink() throws Exception {
		connectService();
		click("btnConnectDisconnect");
		closeWindow();
		assertTrue(((Socket) field("dsSocket")).isClosed());
	}

	@Test
	public void closingTheWindowClosesAControlLinkOpenedWithNoServiceListed() throws Exception {
		// With no refresh the list is empty, yet the click still opens a control socket, which
		// closing the window must close.
		click("btnConnectDisconnect");
		Socket control = (Socket) field("controlSocket");
		closeWindow();
		assertTrue(control.isClosed());
	}

	@Test
	public void refreshReconnectsOnceTheGatewayHasClosedTheDirectoryLink() throws Exception {
		refresh();
		// Ending the program's side of the link makes the stand-in close its own.
		((Socket) field("dsSocket")).shutdownOutput();
		// Waits about 10 s at most for the program to notice the closed link; the second refresh
		// must then reconnect and fill the list.
		for (int i=0; i<100 && ((Boolean) field("isGatewayConnected")).booleanValue(); i++) {
			Thread.sleep(100);
		}
		refresh();
	}

	@Test
	public void openSendsTheChosenFileAsAProfile() throws Exception {
		final File profile = File.createTempFile("profile", ".xml");
		profile.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(profile);
		// A newline, 0xff and 0x00 test bytes that are not plain text: 3c 0a ff 00 7f must go out
		// as "3c0aff007f", which GatewayStub reports as 5 bytes.
		fos.write(new byte[] {0x3c, 0x0a, (byte) 0xff, 0x00, 0x7f});
		fos.close();
		connectService();
		final JFileChooser fc = (JFileChooser) field("fc");
		// The file chooser blocks the click until it closes, so the click is posted, and the file
		// is chosen on the event thread once fc shows.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			click("btnSelect");
		}});
		for (int i=0; i<100 && !fc.isShowing(); i++) {
			Thread.sleep(100);
		}
		onEdt(new Runnable() { public void run() {
			fc.setSelectedFile(profile);
			fc.approveSelection();
		}});
		awaitText(stubOut, "control: <setDProfile>set 3c0aff007f</setDProfile>\ncontrol: profile of 5 bytes");
		awaitText(field("txtOut"), "SENT:           <setDProfile>set 3c0aff007f</setDProfile>\nRECEIVED: <ack/>");
	}

	void refresh() throws Exception {
		click("btnRefresh");
		// 14(CardB) is the last service listed, so its appearance means the list is full.
		awaitText(field("comboCards"), "14(CardB)");
	}

	/** Refreshes and connects the first service, 12. */
	void connectService() throws Exception {
		refresh();
		click("btnConnectDisconnect");
		awaitText(field("btnConnectDisconnect"), "Disconnect");
	}

	/**
	 * Wraps reflection's checked exceptions so the method can be called inside a Runnable.
	 */
	void click(final String button) {
		try {
			final AbstractButton b = (AbstractButton) field(button);
			onEdt(new Runnable() { public void run() {
				b.doClick();
			}});
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	Object field(String name) throws Exception {
		// Finds only fields declared on GatewayTester itself; an unknown name throws
		// NoSuchFieldException.
		Field f = GatewayTester.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(frame);
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait throws if called on the event thread, so such code runs directly.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	static String textOf(Object o) {
		if (o instanceof AbstractButton)
			return ((AbstractButton) o).getText();
		if (o instanceof JTextComponent)
			return ((JTextComponent) o).getText();
		if (o instanceof JComboBox) {
			StringBuffer sb = new StringBuffer();
			JComboBox combo = (JComboBox) o;
			for (int i=0; i<combo.getItemCount(); i++) {
				sb.append(combo.getItemAt(i)+" ");
			}
			return sb.toString();
		}
		// stubOut lands here: toString decodes its bytes with the default charset.
		return o.toString();
	}

	/** Waits up to 10 s for the text of o to hold s: the program's reader threads poll every second. */
	static void awaitText(Object o, String s) throws Exception {
		for (int i=0; i<100 && !textOf(o).contains(s); i++) {
			Thread.sleep(100);
		}
		// Reads the text once more, so a match found on the last poll still passes.
		assertTrue("waited for "+s+" in: "+textOf(o), textOf(o).contains(s));
	}
}
