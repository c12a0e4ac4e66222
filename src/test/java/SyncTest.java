/*
 * Runs an ordered scenario against a sync server started as a separate java process on a free
 * port: bob uploads his card, alice gets three contacts online, a home with four local cards is
 * laid out, and the program starts with sync.server pointing at that server. The six tests build
 * on one another: a first sync, a sync after the group file is deleted, a wrong password, the
 * server's request log, a server that never answers, then no server at all. request, login and
 * sync talk to the server and drive the window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Sync button against the stand-in sync server, on a first run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest {

	static Process server;
	static int port;
	static String address;
	static Path book, home;
	static String bobCard;
	static AppWindow window;

	@BeforeAll
	static void start() throws Exception {
		home = Path.of(System.getProperty("user.home"));
		book = Home.addressBook(home);
		Path users = Files.writeString(home.resolve("users"),
				"alice\tsecret\talice@example.org\nbob\tpw\tbob@example.org\ncarol\tpw\tcarol@example.org\n");
		// Binding port 0 lets the system pick a free port, which is closed again so the server can
		// take it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SyncServer.java", String.valueOf(port), users.toString()).redirectErrorStream(true).start();
		// Blocks until the server prints its startup line, so no request goes out before it
		// listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		address = "http://127.0.0.1:" + port + "/abgenie.php";

		// another portal user uploads his card; alice has three contacts online
		bobCard = "BEGIN:VCARD\nVERSION:3.0\nN:Bauer;Bob;;;\nEMAIL:bob@example.org\nEND:VCARD";
		// The session id goes in the query and the card in the form body.
		request("?PHPSESSID=" + login("bob", "pw"), "set=" + URLEncoder.encode(bobCard, StandardCharsets.UTF_8));
		String alice = "?PHPSESSID=" + login("alice", "secret");
		// Online, A-1 carries bob's e-mail, whose owner has a card; B-1 an old address; D-1
		// carol's, who never uploads one.
		request(alice + "&add=A-1&email=bob%40example.org", null);
		request(alice + "&add=B-1&email=old%40example.org", null);
		request(alice + "&add=D-1&email=carol%40example.org", null);

		Home.card(book, "ME-1", "Adams;Alice;;;", "alice@example.org");
		// The me file marks ME-1 as alice's own card; the first test expects it uploaded, since
		// the server then stops answering no vcard.
		Files.writeString(book.resolve("me"), "ME-1\n");
		// A-1's local e-mail differs from bob's, yet the first sync is expected to write bob's
		// card here, as it does for C-1, whose local e-mail is bob's.
		Home.card(book, "A-1", "Bauer;Bob;;;", "bobby@example.org");
		// Carol never uploads a card, so B-1 stays Open and the server is expected to get carol's
		// address for it.
		Home.card(book, "B-1", "Clark;Carol;;;", "carol@example.org");
		Home.card(book, "C-1", "Berg;Bob;;;", "bob@example.org");
		// D-1 is only online, not in this group, and the first sync is expected to delete it
		// there.
		Files.writeString(book.resolve("ABGenie.group"), "A-1\nB-1\nC-1\n");

		System.setProperty("sync.server", address);
		window = Home.start();
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	static String request(String query, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address + query).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String login(String name, String password) throws Exception {
		// The login answer starts with ?PHPSESSID=<id>; that prefix is 11 characters, so
		// substring(11) leaves the bare id. The password travels in the body, keeping it out of
		// the logged address.
		return request("", "username=" + name + "&password=" + password).split("\n")[0].substring(11);
	}

	static void click(String password) {
		window.namefield.setText("alice");
		window.passwordfield.setText(password);
		window.sync.doClick();
	}

	static void sync(String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> click(password));
		// doClick only starts the sync, so the test waits for its thread before checking.
		joinSync();
	}

	/** Waits for the sync that the Sync button started. */
	static void joinSync() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads whose class is nested in AppWindow are taken as the sync; a plain Thread has
			// no enclosing class and is skipped.
			if (thread.getClass().getEnclosingClass() == AppWindow.class) {
				thread.join();
			}
		}
	}

	/** Ends the threads that set the title back after a sync. */
	static void endMessages() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The interrupt is expected to end their wait early, so the title can be checked
			// without waiting out the message.
			if (thread instanceof MessageThread) {
				thread.interrupt();
				thread.join();
			}
		}
	}

	@Test
	@Order(1)
	void syncMatchesGroupWithPortal() throws Exception {
		sync("secret");
		assertEquals("ABGenie: Syncing completed", window.getTitle());
		assertEquals("Logged in as alice", window.topL.getText());
		endMessages();
		// Once the message thread has ended, the title is back to plain ABGenie.
		assertEquals("ABGenie", window.getTitle());

		assertEquals(bobCard, Files.readString(book.resolve("A-1.vcf")));
		assertEquals(bobCard, Files.readString(book.resolve("C-1.vcf")));
		TableModel model = Home.statusTable(window);
		assertEquals("Matched", model.getValueAt(0, 2));
		assertEquals("Open", model.getValueAt(1, 2));
		assertEquals("Matched", model.getValueAt(2, 2));

		String online = request("", "username=alice&password=secret");
		assertFalse(online.contains("no vcard"));
		assertTrue(online.contains("\nOpen\tB-1\tcarol@example.org\n"));
		assertTrue(online.contains("\nMatched\tC-1\t"));
		assertFalse(online.contains("D-1"));
		assertTrue(Files.readString(book.resolve("keychain")).contains("alice\tsecret\n"));
		String preferences = Files.readString(home.resolve("Library/Preferences/ABGini"));
		assertTrue(preferences.contains("user=alice") && preferences.contains("lastsync="));
	}

	@Test
	@Order(2)
	void syncRecreatesDeletedGroupAndClosesItsContacts() throws Exception {
		// With the group file gone, the sync is expected to recreate an empty group and remove
		// every online contact, leaving no Matched or Open lines.
		Files.delete(book.resolve("ABGenie.group"));
		sync("secret");
		endMessages();
		assertTrue(Files.exists(book.resolve("ABGenie.group")));
		String online = request("", "username=alice&password=secret");
		assertFalse(online.contains("Matched") || online.contains("Open"));
	}

	@Test
	@Order(3)
	void wrongPasswordShowsServerMessageAndKeepsSyncTime() throws Exception {
		// lastsync is static, so it can be compared across the failed sync.
		Date lastsync = JNIWrapper.lastsync;
		sync("wrong");
		assertEquals("Wrong name or password", window.getTitle());
		assertEquals(lastsync, JNIWrapper.lastsync);
	}

	@Test
	@Order(4)
	void passwordStaysOutOfRequestAddresses() throws Exception {
		// available gives what the server has printed so far, one log line per request, without
		// blocking; the server is then stopped, freeing the port for the next tests.
		String log = new String(server.getInputStream().readNBytes(server.getInputStream().available()), StandardCharsets.UTF_8);
		server.destroy();
		server.waitFor();
		assertTrue(log.contains("POST /abgenie.php\n"));
		assertFalse(log.contains("password"));
	}

	@Test
	@Order(5)
	void windowAnswersWhileServerIsSlow() throws Exception {
		// a server that takes the connection and never answers
		try (ServerSocket slow = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			SwingUtilities.invokeLater(() -> click("secret"));
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SwingUtilities.invokeAndWait(() -> {}));
		}
		// Waits for the hung sync to end once the socket is closed, so test 6 starts without it.
		joinSync();
	}

	@Test
	@Order(6)
	void unreachableServerShowsError() throws Exception {
		sync("secret");
		// Nothing listens on the port any more, so the connection error is expected in the bottom
		// label.
		assertEquals("Connection refused", window.bottomL.getText());
	}
}
