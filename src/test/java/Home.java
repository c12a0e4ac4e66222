/*
 * Lays out a home directory for a test, wiping any earlier one, then writes vCards into its
 * AddressBook folder, starts the program and reaches into its window. Tests call addressBook
 * first, then card, then start.
 */
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/** Lays out a user's home for a test, and starts the program in it as its user does. */
class Home {

	static Path addressBook(Path home) throws IOException {
		if (Files.exists(home)) {
			try (Stream<Path> files = Files.walk(home)) {
				// Reverse order deletes each folder's contents before the folder, because
				// File.delete fails on a non-empty folder; a failed delete is ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Files.createDirectories(home.resolve("Library/Preferences"));
		return Files.createDirectories(home.resolve("AddressBook"));
	}

	static String card(Path addressBook, String uid, String n, String email) throws IOException {
		// A null email leaves out the EMAIL line, giving a card with only N.
		String card = "BEGIN:VCARD\nVERSION:3.0\nN:" + n + "\n" + (email == null ? "" : "EMAIL;TYPE=INTERNET:" + email + "\n") + "END:VCARD\n";
		Files.writeString(addressBook.resolve(uid + ".vcf"), card);
		return card;
	}

	static AppWindow start() {
		JNIWrapper.main(new String[0]);
		// get throws NoSuchElementException if main opened no AppWindow.
		return (AppWindow) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof AppWindow).findFirst().get();
	}

	static TableModel statusTable(AppWindow window) {
		// Expects tab 1 to be a panel whose second child is the scroll pane around the status
		// table.
		JScrollPane scroll = (JScrollPane) ((JPanel) window.tabs.getComponentAt(1)).getComponent(1);
		return ((JTable) scroll.getViewport().getView()).getModel();
	}
}
