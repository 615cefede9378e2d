import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The rules the jobs rest on: tag matching of replies, the service-list parse and reading a stream.
 */
public class GatewayTesterRulesTest {

	@Test
	public void tagMatchingComparesWholeTags() {
		// Only the exact tag text counts: a space inside it, or a tag cut short, is no match.
		assertTrue(GatewayTester.isMessageContainsTag("<status>ok</status><ack/>", "<ack/>"));
		assertFalse(GatewayTester.isMessageContainsTag("<ack />", "<ack/>"));
		assertFalse(GatewayTester.isMessageContainsTag("<ack>", "<ack/>"));
		assertFalse(GatewayTester.isMessageContainsTag("<ack/", "<ack/>"));
	}

	@Test
	public void serviceListKeepsTheValidNodesInOrder() {
		String reply = "<listNodesIs><globalStatus><id>12</id><name>CardA</name></globalStatus>"
			+"<globalStatus><id>13</id><name>null</name></globalStatus>"
			+"<globalStatus><id>14</id><name>CardB</name></globalStatus></listNodesIs>";
		// Split as newData splits it: the trailing "</listNodesIs>" chunk has no node.
		String[] chunks = reply.split("</globalStatus>");
		ArrayList list = new ArrayList();
		for (int i=0; i<chunks.length; i++) {
			GatewayTester.Node n = GatewayTester.parseChunk(chunks[i]);
			// Node 13, whose name is the text null, and the trailing chunk both fail isValid.
			if (n.isValid())
				list.add(n.toString());
		}
		// The three nodes plus the trailing "</listNodesIs>" chunk make 4.
		assertEquals(4, chunks.length);
		assertEquals("[12(CardA), 14(CardB)]", list.toString());
	}

	@Test
	public void readDataReportsTheEndOfAStreamAndGivesEveryByteOfALongOne() throws Exception {
		try {
			// An empty stream throws EOFException rather than giving an empty array.
			GatewayTester.readData(new ByteArrayInputStream(new byte[0]));
			fail("no EOFException");
		} catch (EOFException ex) {
		}
		byte[] data = new byte[5000];
		for (int i=0; i<data.length; i++) {
			// (byte) i cycles through all 256 byte values.
			data[i] = (byte) i;
		}
		// Reports at most 1000 bytes available at a time, so the buffer has to grow as data arrives.
		ByteArrayInputStream in = new ByteArrayInputStream(data) {
			public synchronized int available() {
				return Math.min(super.available(), 1000);
			}
		};
		// The 5000 bytes take at least 5 reads of 1000 each.
		assertArrayEquals(data, GatewayTester.readData(in));
	}
}
