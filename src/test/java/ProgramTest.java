/*
 * Lays out a returning user's home once, with preferences naming alice, a keychain, two cards and
 * a group file listing both, then starts the program and checks its login fields, status table,
 * application menu, Edit menu and JNIWrapper's static calls. All tests share the one window, so
 * state one test leaves, such as the clipboard or the selected tab, carries into the next.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.eawt.Application;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program started as a returning user with a laid-out Address Book. */
class ProgramTest {

	static AppWindow window;

	@BeforeAll
	static void start() throws Exception {
		Path book = Home.addressBook(Path.of(System.getProperty("user.home")));
		Files.writeString(book.getParent().resolve("Library/Preferences/ABGini"), "user=alice\n");
		// Tab-separated name and password lines; the first line is bob's, so the password field
		// showing secret means the entry is looked up by alice's name.
		Files.writeString(book.resolve("keychain"), "bob\tother\nalice\tsecret\n");
		Home.card(book, "A-1", "Smith;Anna;;;", "anna@example.org");
		// With N as family;given;additional;prefix;suffix, Brown;Bert;Carl;Dr.; is expected to
		// show as "Brown, Dr., Carl Bert", with an empty e-mail cell.
		Home.card(book, "B-1", "Brown;Bert;Carl;Dr.;", null);
		// Member UIDs one per line; this order is expected as the row order and as
		// getPersonsInGroup's order.
		Files.writeString(book.resolve("ABGenie.group"), "A-1\nB-1\n");
		window = Home.start();
	}

	@Test
	void startShowsLoginFromPreferencesAndKeychain() {
		assertEquals("ABGenie", window.getTitle());
		assertEquals("alice", window.namefield.getText());
		assertEquals("secret", new String(window.passwordfield.getPassword()));
		assertEquals("Login", window.tabs.getTitleAt(0));
		assertEquals("Status", window.tabs.getTitleAt(1));
	}

	@Test
	void statusTabListsGroupMembers() {
		TableModel model = Home.statusTable(window);
		assertEquals(2, model.getRowCount());
		assertEquals("Smith, Anna", model.getValueAt(0, 0));
		assertEquals("anna@example.org", model.getValueAt(0, 1));
		// A member that has not been synced shows Unknown.
		assertEquals("Unknown", model.getValueAt(0, 2));
		assertEquals("Brown, Dr., Carl Bert", model.getValueAt(1, 0));
		assertEquals("", model.getValueAt(1, 1));
	}

	@Test
	void aboutOpensAboutBox() throws Exception {
		// Runs the menu pick on the event thread, where the menu itself would deliver it.
		SwingUtilities.invokeAndWait(() -> Application.getApplication().pick("About"));
		assertTrue(window.aboutBox.isVisible());
		assertEquals("ABGenie", window.aboutBox.getTitle());
	}

	@Test
	void preferencesSelectsLoginTab() throws Exception {
		// Selecting Status first, since Login is already tab 0 and the check would otherwise prove
		// nothing.
		SwingUtilities.invokeAndWait(() -> window.tabs.setSelectedIndex(1));
		SwingUtilities.invokeAndWait(() -> Application.getApplication().pick("Preferences"));
		assertEquals(0, window.tabs.getSelectedIndex());
	}

	@Test
	void editMenuActsOnFocusedField() throws Exception {
		// Focus can arrive later than requestFocus, so this retries for up to about five seconds
		// (50 × 100 ms); the Edit items act on the focused field.
		for (int i = 0; i < 50 && !window.namefield.hasFocus(); i++) {
			SwingUtilities.invokeAndWait(() -> {
				window.toFront();
				window.namefield.requestFocus();
			});
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			window.namefield.select(0, 2);
			// Cutting the first two characters of alice leaves ice and puts al on the clipboard.
			item("Cut").doClick();
		});
		assertEquals("ice", window.namefield.getText());
		SwingUtilities.invokeAndWait(() -> {
			window.namefield.setCaretPosition(0);
			// Pasting al at caret 0 rebuilds alice; Select All then Copy puts the whole alice on
			// the clipboard.
			item("Paste").doClick();
			item("Select All").doClick();
			item("Copy").doClick();
		});
		assertEquals("alice", window.namefield.getSelectedText());
		assertEquals("alice", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// Clear empties the field but leaves the clipboard, so the next Paste brings alice back.
		SwingUtilities.invokeAndWait(() -> item("Clear").doClick());
		assertEquals("", window.namefield.getText());
		SwingUtilities.invokeAndWait(() -> item("Paste").doClick());
		assertEquals("alice", window.namefield.getText());
	}

	static JMenuItem item(String text) {
		for (int i = 0; i < window.editMenu.getItemCount(); i++) {
			// JMenu.getItem gives null for a separator, hence the null check before getText.
			if (window.editMenu.getItem(i) != null && text.equals(window.editMenu.getItem(i).getText())) {
				return window.editMenu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	void otherPublicCalls() {
		JNIWrapper[] members = JNIWrapper.getPersonsInGroup(JNIWrapper.getGroup("ABGenie"));
		assertArrayEquals(new String[] { "A-1", "B-1" }, Arrays.stream(members).map(JNIWrapper::getUID).toArray());
		assertEquals(2, JNIWrapper.getGroupCount("ABGenie"));
		assertTrue(members[0].isUnmatched());
		// A new wrapper for A-1 is expected to equal the group's member, so equality goes by UID.
		assertTrue(members[0].equals(new JNIWrapper("A-1")));
		assertFalse(members[0].equals(members[1]));
		// toString is expected to include the card's vCard text.
		assertTrue(members[0].toString().contains("N:Smith;Anna;;;"));
		assertEquals("round trip", JNIWrapper.testnative("round trip"));
	}
}
