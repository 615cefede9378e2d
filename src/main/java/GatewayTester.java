/*
 * A Swing test client for a gateway reached over two TCP links: a directory link on port 10001
 * that lists services, and a control link on port 13000 that opens one service and carries
 * commands. Each link gets a ReceptionDataThread that polls its socket with readData and passes
 * each batch of bytes to newData. newData logs the batch and either fills the service combo from a
 * listNodesIs reply or moves controlStatus from CONNECTING to CONNECTED on an ack. The buttons set
 * the order: Refresh opens the directory link and sends listNodes, and Connect opens the control
 * link and sends openID for the selected service. Open and Send are enabled only once CONNECTED,
 * and an opened file is sent hex-encoded as setDProfile. A grid layout places every component on a
 * 25 by 20 cell grid.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class GatewayTester extends JFrame implements ActionListener {
	
	/**
	 * Values of controlStatus: IDLE with no open service, CONNECTING once openID is sent, and
	 * CONNECTED once an ack arrives while CONNECTING.
	 */
	static final int IDLE=0, CONNECTING=1, CONNECTED=2;
	/**
	 * Names indexed by the state values, so CN[CONNECTED] is "CONNECTED".
	 */
	String[] CN = {"IDLE", "CONNECTING", "CONNECTED"};
	
	static final String VERSION="1.0";
	static final int PORT_DS = 10001;
	static final int PORT_CONTROL = 13000;
	/**
	 * Request sent on the directory link; its reply is recognised by starting with LIST_NODES_IS.
	 */
	static final String LIST_NODES="<listNodes/>";
	static final String LIST_NODES_IS="<listNodesIs>";
	/**
	 * ACK and NACK are compared, brackets included, against each whole tag found in a control
	 * reply.
	 */
	static final String ACK="<ack/>";
	static final String NACK="<nack/>";

	private JTextField txtFileName, txtCommand;
	private JButton btnSelect, btnConnectDisconnect;
	private JFileChooser fc;
	private File fileToRead;
	private JComboBox comboCards;
	private JTextField txtIP;
	private JButton btnRefresh;
	private JButton btnDisconnect;
	private JTextArea txtOut, txtIn;
	private JButton btnClear, btnSend;
	private ReceptionDataThread dsThread, controlThread;
	private Socket dsSocket, controlSocket;
	/**
	 * Monitor for the timed 100 ms waits while a new reception thread gets to set its running
	 * flag.
	 */
	private Object OBJ_WAIT = new Object();
	private int controlStatus=IDLE;
	/**
	 * isGatewayConnected is cleared by inputStreamError or Disconnect. isControlSocketConnected is
	 * set only when the control thread was seen running in time.
	 */
	private boolean isGatewayConnected=false, isControlSocketConnected=false;
	private JButton btnGetParamInfo, btnGetParamValue, btnSetParamValue;
	private JComboBox comboParameterKeys;
	private JTextField txtSetValue;

	public GatewayTester(String title) {
		super(title);
		Container c = getContentPane();
		setSize(800, 600);
		setResizable(true);
		
		JPanel pnlFileSelect = new JPanel();
		pnlFileSelect.setLayout(new MTGridLayout(25, 20));
		
		pnlFileSelect.add(new JLabel(" IP Address: "), new MTGridLayoutConstraint(1, 0, 1, 3));
		txtIP = new JTextField("10.8.4.135");
		pnlFileSelect.add(txtIP, new MTGridLayoutConstraint(1, 3, 1, 5));
		
		btnRefresh = new JButton("Refresh Services List");
		pnlFileSelect.add(btnRefresh, new MTGridLayoutConstraint(1, 8, 1, 5));
		
		btnDisconnect = new JButton("Disconnect");
		pnlFileSelect.add(btnDisconnect, new MTGridLayoutConstraint(1, 13, 1, 4));
		
		pnlFileSelect.add(new JLabel(" Services: "), new MTGridLayoutConstraint(2, 0, 1, 3));
		comboCards = new JComboBox();
		pnlFileSelect.add(comboCards, new MTGridLayoutConstraint(2, 3, 1, 14));
		btnConnectDisconnect = new JButton("Connect");
		pnlFileSelect.add(btnConnectDisconnect, new MTGridLayoutConstraint(2, 17, 1, 3));
		
		pnlFileSelect.add(new JLabel("XML File Name: "), new MTGridLayoutConstraint(3, 0, 1, 3));
		txtFileName = new JTextField();
		txtFileName.setEditable(false);
		pnlFileSelect.add(txtFileName, new MTGridLayoutConstraint(3, 3, 1, 14));
		btnSelect = new JButton("Open..");
		pnlFileSelect.add(btnSelect, new MTGridLayoutConstraint(3, 17, 1, 3));
		
		pnlFileSelect.add(new JLabel("Gateway Command: "), new MTGridLayoutConstraint(4, 0, 1, 3));
		txtCommand = new JTextField();
		txtCommand.setEditable(true);
		pnlFileSelect.add(txtCommand, new MTGridLayoutConstraint(4, 3, 1, 14));
		btnSend = new JButton("Send");
		pnlFileSelect.add(btnSend, new MTGridLayoutConstraint(4, 17, 1, 3));
		
		pnlFileSelect.add(new JLabel("Application <--> Gateway: "), new MTGridLayoutConstraint(5, 0, 1, 5));
		txtOut = new JTextArea();
		txtOut.setWrapStyleWord(true);
    	txtOut.setLineWrap(true);
		JScrollPane areaScrollPane = new JScrollPane(txtOut);
		areaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		areaScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		pnlFileSelect.add(areaScrollPane, new MTGridLayoutConstraint(6, 0, 16, 20));
		btnClear = new JButton("Clear");
		pnlFileSelect.add(btnClear, new MTGridLayoutConstraint(24, 0, 1, 4));
		
		c.add(pnlFileSelect);
		
		fc = new JFileChooser();
		btnSelect.addActionListener(this);
		btnRefresh.addActionListener(this);
		btnConnectDisconnect.addActionListener(this);
		btnClear.addActionListener(this);
		btnSend.addActionListener(this);
		btnDisconnect.addActionListener(this);
		
		// Starts in IDLE: the button reads Connect, and Open and Send are disabled.
		updateButtons();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				try {
					disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The window closes both the control link and the directory link, the directory
					// link even when closing the control link failed.
					if (dsThread!=null) { 
						dsThread.cleanUp();
						dsThread=null;
					}
				}
			}
		});
	}
	
	private static boolean isIPValid(String txt) {
		if (txt!=null)
			return txt.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
		return false;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==btnSelect) {
			// The profile is sent as soon as a file is approved. Open is enabled only while
			// CONNECTED, so the control socket is open.
			int returnVal = fc.showOpenDialog(this);
			if (returnVal==JFileChooser.APPROVE_OPTION) {
				try {
					fileToRead = fc.getSelectedFile();
					showFileName(fileToRead);
					sendProfile();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (e.getSource()==btnRefresh) {
			// The combo is refilled later, on the directory thread, when the listNodesIs reply
			// arrives.
			comboCards.removeAllItems();
			String ip = txtIP.getText();
			if (isIPValid(ip)) {
				// An open directory link is reused. If gatewayConnect fails it leaves the flag
				// false, so no request is sent.
				if (!isGatewayConnected) {
					gatewayConnect();
				}
				if (isGatewayConnected) {
					// The address stays locked while the directory link is open; only Disconnect
					// unlocks it.
					txtIP.setEnabled(false);
					try {
						refreshServicesList();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else 
				JOptionPane.showMessageDialog(this, "The Address "+ip+" Is not a valid IP address");
		} else if (e.getSource()==btnDisconnect) {
			// Closes both links and resets every flag and the state, whatever the close calls did.
			if (isGatewayConnected)
				try {
					gatewayDisconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			if (isControlSocketConnected) {
				try {
					disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			isGatewayConnected=false;
			isControlSocketConnected=false;
			controlStatus=IDLE;
			txtIP.setEnabled(true);
			updateButtons();
			comboCards.removeAllItems();
		} else if (e.getSource()==btnConnectDisconnect) {
			// When CONNECTED this closes the control link. Otherwise any earlier control link is
			// closed first, then a new one is opened and openID sent. CONNECTED itself is reached
			// only in newData, on the ack.
			if (controlStatus==CONNECTED) {
				try {
					disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					isControlSocketConnected=false;
					controlStatus=IDLE;
				}
			} else {
				if (isControlSocketConnected) {
					try {
						disconnect();
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						isControlSocketConnected=false;
						controlStatus=IDLE;
					}
				}
				try {
					controlConnect();
				} catch (Exception ex) {
					ex.printStackTrace();
					controlStatus=IDLE;
				}
				
				// openID goes out only if the control thread was seen running within the wait.
				if (isControlSocketConnected) {
					try {
						connect();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			updateButtons();
		} else if (e.getSource()==btnClear) {
			txtOut.setText("");
			txtOut.setCaretPosition(txtOut.getText().length());
		} else if (e.getSource()==btnSend) {
			// Raw text goes to the control link. A failure is shown in the log instead of the sent
			// line.
			String cmd = txtCommand.getText();
			if (cmd!=null && cmd.length()>0) {
				try {
					sendData(controlSocket, cmd);
				} catch (Exception e1) {
					txtOut.append("\nERROR:   "+e1.getMessage());
				}
			}
		}
	}

	/**
	 * Opens the directory socket and waits up to 100 rounds of 100 ms for its thread to start. The
	 * flag is set even if the wait runs out. A connect failure is only printed and leaves the flag
	 * false.
	 */
	private void gatewayConnect() {
		try {
			dsSocket = new Socket(txtIP.getText(), PORT_DS);
			dsThread = new ReceptionDataThread(dsSocket, "DirectoryThread");
			int counter=0;
			while (!dsThread.running && (counter++<100)) {
				synchronized(OBJ_WAIT) {
					OBJ_WAIT.wait(100);
				}
			}
			isGatewayConnected=true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void gatewayDisconnect() throws Exception {
		if (dsThread!=null) {
			dsThread.cleanUp();
		}
	}
	
	/**
	 * A socket failure propagates to actionPerformed, which resets the state to IDLE.
	 */
	private void controlConnect() throws Exception {
		int counter=0;
		controlSocket = new Socket(txtIP.getText(), PORT_CONTROL);
		controlThread = new ReceptionDataThread(controlSocket, "ControlThread");
		while (!controlThread.running && (counter++<100)) {
			synchronized(OBJ_WAIT) {
				OBJ_WAIT.wait(100);
			}
		}
		// The short-circuit in the loop stops counting once running is seen. After k waits the
		// counter is k, so seeing the thread within 99 waits marks the link connected. If the
		// thread is seen only on the last check, the counter is 100 and the link is not marked.
		if (counter<100)
			isControlSocketConnected=true;
	}
	
	private void disconnect() throws Exception {
		// "<closeID/>" is sent only when a service is selected. The control link is closed either
		// way, even when sending fails.
		String id = getSelectedID();
		if (controlSocket!=null) {
			try {
				if (id!=null) {
					sendData(controlSocket, "<closeID/>");
				}
			} finally {
				try {
					controlThread.cleanUp();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The closed socket is dropped, so a later disconnect (closing the window) sends nothing on it.
				controlSocket=null;
			}
		}
		// With the field cleared, newData ignores any batch still delivered by the old thread.
		controlThread=null;
	}
	
	private void connect() throws Exception {
		// For the item "12(Card)" this sends "<openID>12</openID>". With nothing selected, nothing
		// is sent and the state is unchanged.
		String id = getSelectedID();
		if (id!=null) {
			String msg = "<openID>"+id+"</openID>";
			controlStatus=CONNECTING;
			sendData(controlSocket, msg);
		}
	}
	
	/**
	 * Combo items come from Node.toString as "id(name)", so the id is the trimmed text before the
	 * first "(".
	 */
	private String getSelectedID() {
		String sel=(String) comboCards.getSelectedItem();
		if (sel!=null) {
			sel=sel.substring(0, sel.indexOf("("));
			if (sel!=null) {
				sel=sel.trim();
				return sel;
			}
		}
		return null;
	}
	
	private void refreshServicesList() throws Exception {
		sendData(dsSocket, LIST_NODES);
	}
	
	/**
	 * Driven by controlStatus alone. Any state other than CONNECTED also clears the shown file
	 * name.
	 */
	private void updateButtons() {
		if (controlStatus==CONNECTED) {
			btnConnectDisconnect.setText("Disconnect");
			comboCards.setEnabled(false);
			btnSelect.setEnabled(true);
			btnSend.setEnabled(true);
		} else {
			btnConnectDisconnect.setText("Connect");
			comboCards.setEnabled(true);
			btnSelect.setEnabled(false);
			btnSend.setEnabled(false);
			txtFileName.setText("");
		}
	}
	
	/**
	 * Each call wraps the socket stream in a new UTF-8 writer and writes the message followed by
	 * the platform line separator. The message is logged only after the write, so a failed write
	 * throws before logging.
	 */
	private void sendData(Socket s, String msg) throws Exception {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
		out.print(msg);
		out.println();
		out.flush();
		txtOut.append("\nSENT:           "+msg);
		txtOut.setCaretPosition(txtOut.getText().length()-1);
	}
	
	/**
	 * Only the directory link reacts here. A control link error just ends its thread and leaves
	 * the flags as they were.
	 */
	void inputStreamError(ReceptionDataThread source) {
		if (source == dsThread) {
			isGatewayConnected = false;
			dsThread.cleanUp();
		}
	}
	
	/**
	 * Runs on the reception thread that read the data. Bytes are decoded with the platform default
	 * charset, and batches from any thread other than the two current ones are dropped.
	 */
	void newData(ReceptionDataThread source, byte[] data) {
		try {
			if (source==dsThread) {
				String msg = new String(data);
				txtOut.append("\nRECEIVED: "+msg);
				txtOut.setCaretPosition(txtOut.getText().length());
				if (msg.startsWith(LIST_NODES_IS)) {
					ArrayList list = new ArrayList();
					// For
					// "<listNodesIs><globalStatus><id>7</id><name>A</name></globalStatus></listNodesIs>"
					// the first chunk yields "7(A)". The trailing "</listNodesIs>" has no id and
					// is skipped.
					String[] chunks = msg.split("</globalStatus>");
					for (int i=0; i<chunks.length; i++) {
						Node n = parseChunk(chunks[i]);
						if (n.isValid())
							list.add(n);
					}
					Iterator it=list.iterator();
					while (it.hasNext()) {
						Node n=(Node) it.next();
						comboCards.addItem(n.toString());
					}
				}
			} else if (source==controlThread) {
				String msg = new String(data);
				// CRLF pairs are removed before logging and before the tag scan.
				if (msg.contains("\r\n"))
					msg=msg.replaceAll("\r\n", "");
				txtOut.append("\nRECEIVED: "+msg);
				txtOut.setCaretPosition(txtOut.getText().length());
				boolean isAck = isMessageContainsTag(msg, ACK);
				if (isAck) {
					// An ack outside CONNECTING is only logged. A nack leaves the state as it is
					// and only refreshes the buttons.
					if (controlStatus==CONNECTING) {
						controlStatus=CONNECTED;
						updateButtons();
					}
				} else {
					boolean isNAck = isMessageContainsTag(msg, NACK);
					if (isNAck) {
						updateButtons();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void showFileName(File f) {
		try {
			txtFileName.setText(f.getCanonicalPath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds a command and prints it to standard output. For ("set", "gain", "abs", "3") it gives
	 * "<setgain>abs 3</gain>"; any other type gives just "<type>".
	 */
	private void sendXMLMessage(String cmdType, String parameterKey, String cmdMode, String value) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<");
			sb.append(cmdType);
			if (cmdType.equals("set")) {
				sb.append(parameterKey);
				sb.append(">");
				sb.append(cmdMode);
				sb.append(" ");
				sb.append(value);
				sb.append("</"); sb.append(parameterKey);
			}
			sb.append(">");
			System.out.println("sending command: "+sb.toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Each byte becomes two lower-case hex digits. For bytes 0x0A and 0xFF the command is
	 * "<setDProfile>set 0aff</setDProfile>".
	 */
	private void sendProfile() {
		try {
			// readData throws EOFException for an empty file, and the exception is only printed.
			byte[] data = readFile();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<data.length; i++) {
				// Masking with 0xff keeps the byte unsigned; without it, a byte of -1 would print
				// as "ffffffff".
				String hex = Integer.toHexString(data[i] & 0xff);
				if (hex.length()==1) {
					hex="0"+hex;
				}
				sb.append(hex);
			}
			String cmd = "<setDProfile>set "+sb.toString()+"</setDProfile>";
			sendData(controlSocket, cmd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private byte[] readFile() throws Exception {
		FileInputStream fis = new FileInputStream(fileToRead);
		return readData(fis);
	}
	
	/**
	 * Walks the tags left to right, each running from a "<" to the next ">", and compares each one
	 * exactly. In "<x><ack/>", "<x>" fails, the rest is scanned, and "<ack/>" matches; "<ack />"
	 * would not match.
	 */
	static boolean isMessageContainsTag(String msg, String eqTo) {
		boolean finished=false;
		boolean ret=false;
		int startIndex=0, endIndex=0;
		while (!finished) {
			startIndex = msg.indexOf("<");
			endIndex = msg.indexOf(">", startIndex);
			if ((startIndex == -1) || (endIndex == -1)) {
				finished = true;
			} else {
				String tag = msg.substring(startIndex, endIndex+1);
				if (tag==null)
					finished=true;
				else if (tag.equals(eqTo)) {
					ret = true;
					finished = true;
				} else {
					msg = msg.substring(endIndex+1);
				}
			}
		}
		return ret;
	}
	
	/**
	 * A missing tag leaves its field null, which makes isValid false.
	 */
	static Node parseChunk(String xml) {
		Node n = new Node();
		n.id = xmlFind(xml, "<id>", "</id>");
		n.name = xmlFind(xml, "<name>", "</name>");
		return n;
	}
	
	/**
	 * The end tag is searched from the start of xml, not from after begin, so the first end tag
	 * anywhere in the text is used.
	 */
	static String xmlFind(String xml, String begin, String end) {
    	int idx = xml.indexOf(begin);
    	if (idx != -1) {
    		idx += begin.length();
    		int lIdx = xml.indexOf(end);
    		if (lIdx != -1) {
    			return xml.substring(idx, lIdx);
    		}
    	}
    	return null;
    }
	
	private static byte[] resizeArray(byte[] array, int newSize) {
        byte[] result = new byte[newSize];
        // Copies as many bytes as both arrays hold, so shrinking drops the tail.
        System.arraycopy(array, 0, result, 0, array.length<newSize? array.length:newSize);
        return result;
    }
	
	/**
	 * Returns null when nothing arrives within the socket's read timeout, and throws EOFException at
	 * the end of the stream. Otherwise it reads what is
	 * available, grows the buffer by whatever more arrives, and sleeps 20 ms once the stream is
	 * drained so trailing bytes can land. It returns when at most 1 byte is still available, or
	 * once more than 1,000,000 bytes are held.
	 */
	static byte[] readData(InputStream inputStream) throws Exception {
		if (inputStream.available() <= 0) {
			// available() is 0 both while nothing has come and at the end of the stream. A one byte
			// read tells them apart, and reset gives the byte back.
			inputStream.mark(1);
			try {
				if (inputStream.read()==-1)
					throw new EOFException("End of stream");
			} catch (SocketTimeoutException ex) {
				return null;
			}
			inputStream.reset();
		}
		byte[] result = new byte[inputStream.available()];
		int currentPos=0;
		do {
			int len = result.length-currentPos;
			int read = inputStream.read(result, currentPos, len);
			// A short read shrinks the buffer to what was read. For example, 50 bytes asked and 30
			// read leaves length 30.
			if (read!=len) {
				result = resizeArray(result, result.length-len+read);
			}
			currentPos = result.length;
			if (inputStream.available() <= 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					System.err.println("Error ReadData " + result);
					return result;
				}
			}
			if (result.length>1000000) {
				 System.err.println("readData - Too much data received, time to reset...");
				 return result;
			}
			if (inputStream.available() <= 1) {
				return result;
			}
			// Grows the buffer by what is now available and loops to read into the new tail.
			result = resizeArray(result, result.length+inputStream.available());
		} while (true);
	}
	
	/**
	 * Places the children inside invalidateLayout, not layoutContainer. Each cell is the inner
	 * size divided by the line or column count, and every position and size is floored. At 800
	 * pixels wide with zero insets a cell is 40 wide, so the Connect button at column 17, spanning
	 * 3, sits at x 680 with width 120.
	 */
	class MTGridLayout implements LayoutManager2 {
		/**
		 * The number of lines in this grid
		 */
		public int nbLines=2;
		/**
		 * The number of columns in this grid
		 */
		public  int nbCols=4;
		/**
		 * The width of the layout 
		 */
		private int w;
		/**
		 * The height of the layout
		 */
		private int h;
		private HashMap components=new HashMap();
		/**
		 * Set only by the three-argument constructor. When set, each add or remove re-runs the
		 * placement at once. The two-argument constructor used by this frame leaves it null.
		 */
		private Container parent;
		public MTGridLayout() {}
		public MTGridLayout(Container parent, int lines, int cols) {
			this.nbLines=lines;
			this.nbCols=cols;
			this.parent=parent;
		}
		public MTGridLayout(int lines, int cols) {
			this.nbLines=lines;
			this.nbCols=cols;
		}
		public Dimension maximumLayoutSize(Container target) {
			return new Dimension(1000000, 1000000);
		}
		public void invalidateLayout(Container target) {
			Insets insets = target.getInsets();
			// w and h keep the last inner size, which preferredLayoutSize reports; before the
			// first call it is 0 by 0.
			w=target.getWidth()-insets.left-insets.right;
			h=target.getHeight()-insets.top-insets.bottom;
			double wCell = (double)w/nbCols;
			double hCell = (double)h/nbLines;
			Iterator it=components.keySet().iterator();
			while (it.hasNext()) {
				Component comp=(Component)it.next();
				MTGridLayoutConstraint cons = 
					(MTGridLayoutConstraint)components.get(comp);
				if (cons!=null) {
					int x = (int)Math.floor(cons.col*wCell);
					int y = (int)Math.floor(cons.line*hCell);
					int hei = (int)Math.floor(cons.nbLines*hCell);
					int wid = (int)Math.floor(cons.nbCols*wCell);
					MTGridLayoutConstraint rightC=cons.rightSideConstraint;
					if (rightC!=null) {
						int leftC = (int)Math.floor(rightC.col*wCell);
						// Closes the one-pixel gaps that flooring leaves. With 38.5-pixel cells, a
						// component at column 1 gets x 38 and width 38, ending at 76. Its
						// neighbour at column 2 starts at 77, so the width becomes 39.
						if ((leftC-(x+wid))>0) {
							wid=leftC-x;
						}//endif
					}//endif
					MTGridLayoutConstraint bottomC=cons.bottomSideConstraint;
					if (bottomC!=null) {
						int topC = (int)Math.floor(bottomC.line*hCell);
						if ((topC-(y+hei))>0) {
							hei=topC-y;
						}//endif
					}//endif
					comp.setBounds(insets.left+x, insets.top+y, wid, hei);
				}//endif
			}//endwhile
			target.doLayout();
		}
		public float getLayoutAlignmentY(Container target) { return 0.0f; }
		public void addLayoutComponent(Component comp, Object constraints) {
			// Components added without a constraint of this type are not stored and so are never
			// placed.
			if ((constraints!=null)&&(constraints instanceof MTGridLayoutConstraint)) {
				MTGridLayoutConstraint c = (MTGridLayoutConstraint)constraints;
				c.checkNeighbours(components.values());
				components.put(comp, constraints);
			}//endif
			if (parent!=null) {
				invalidateLayout(parent);
			}//endif
		}
		public float getLayoutAlignmentX(Container target) { return 0.0f; }
		public void layoutContainer(Container parent) {}
		public Dimension preferredLayoutSize(Container target) {
			return new Dimension(w, h);
		}
		public void removeLayoutComponent(Component comp) {
			components.remove(comp);
			if (parent!=null) {
				invalidateLayout(parent);
			}//endif
		}
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(0, 0);
		}
		public void addLayoutComponent(String name, Component comp) { }
	}//endclass MTGridLayout
	
	/**
	 * Constraints for the MTGridLayout manager
	 */
	class MTGridLayoutConstraint {
		public int line;
		public int col;
		public int nbLines;
		public int nbCols;
		public MTGridLayoutConstraint rightSideConstraint;
		public MTGridLayoutConstraint bottomSideConstraint;
		public MTGridLayoutConstraint(int _line, int _col, int _nbLines, int _nbCols) {
			this.line = _line;
			this.col = _col;
			this.nbLines = _nbLines;
			this.nbCols = _nbCols;
		}
		/**
		 * Checks the other constraints for right-side or bottom-side
		 * neighbours and links them to this constraint in both directions
		 * @param constraintsColl the constraints already in the layout
		 */
		public void checkNeighbours(Collection constraintsColl) {
			Iterator it = constraintsColl.iterator();
			while (it.hasNext()) {
				MTGridLayoutConstraint c = (MTGridLayoutConstraint)it.next();
				if (c.rightSideConstraint==null) {
					int rightC = c.col+c.nbCols;
					if ((col-rightC)==0) {
						c.rightSideConstraint=this;
					}//endif
				}//endif
				if (c.bottomSideConstraint==null) {
					int bottomC = c.line+c.nbLines;
					if ((line-bottomC)==0) {
						c.bottomSideConstraint=this;
					}//endif
				}//endif
				if (this.rightSideConstraint==null) {
					int rightThis = col+nbCols;
					if ((c.col-rightThis)==0) {
						rightSideConstraint=c;
					}//endif
				}//endif
				if (this.bottomSideConstraint==null) {
					int bottomThis = line+nbLines;
					if ((c.line-bottomThis)==0) {
						bottomSideConstraint=c;
					}//endif
				}//endif
			}//endwhile
		}//endmethod
	}//endclass MTGridLayoutConstraint
	
	/**
	 * The frame is built on the event thread. Dispose on close lets the window listener close both
	 * links first.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame.setDefaultLookAndFeelDecorated(true);
				GatewayTester frame = new GatewayTester("Contoso Gateway Tester. Version "+VERSION);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}
	
	/**
	 * Displayed as "id(name)". Valid only when both fields are present and neither is the literal
	 * text "null".
	 */
	static class Node {
    	String name;
    	String id;
    	public String toString() {
    		return id+"("+name+")"; 
    	}
    	boolean isValid() {
    		if ((name!=null)&&(id!=null)) {
    			if (!name.equals("null") && !id.equals("null"))
    				return true;
    			return false;
    		}//endif
    		return false;
    	}
    }//endclass Node
	
	/**
	 * Starts itself from its constructor, so the socket must already be connected.
	 */
	class ReceptionDataThread extends Thread {  
		InputStream inputStream;
		boolean running;
		Socket socket;
		String name;
		ReceptionDataThread(Socket socket, String name) throws Exception {
			// Buffered for readData's mark and reset. The timeout bounds its wait for a first byte.
			this.inputStream = new BufferedInputStream(socket.getInputStream());
			// A 100 ms timeout makes an idle read end with SocketTimeoutException, which readData
			// turns into null.
			socket.setSoTimeout(100);
			this.socket = socket;
			this.name=name;
			System.out.println("Starting "+this.name);		
			start();
		}
		public void run() {
			// run holds this thread's own monitor for the whole loop. cleanUp, synchronized on the
			// same object, can enter only while run is inside wait or after run returns.
			synchronized (this) {
				if (inputStream==null) return;
				boolean error = false;				
				running = true;
				// An error, such as the end of the stream, ends the loop and is reported.
				while (running && !error && (inputStream!=null)) {
					try {
						byte[] data = readData(inputStream);
						// Nothing arrived, so it waits 100 ms and tries again, then waits a
						// further 1000 ms if still nothing came.
						if (data==null) {
							try {
								wait(100);
								if (inputStream!=null) {
									data = readData(inputStream);
									if (data==null) {
										wait(1000);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								error = true;
							}
						}
						// Checking running again means data read after cleanUp is not delivered.
						if (running && (data!=null)) {
							newData(this, data);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						error = true;
					}
				}
				if (error) {
					inputStreamError(this);		
				}
			}
		}
		/**
		 * Closes the stream, then the socket, then clears the fields so the run loop stops at its
		 * next check. A second call finds the fields null and only prints.
		 */
		synchronized void cleanUp() {
			System.out.println("cleanUp "+name+", running="+running);
			try {
				if (inputStream!=null) {
					inputStream.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				inputStream=null;
				running = false;
				socket = null;
			}
		}
	}//endclass ReceptionDataThread
	
}//endclass
