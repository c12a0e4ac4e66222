import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Lays out a user's home for a test: the preferences folder and the Address Book folder. */
class Home {

	static Path addressBook(Path home) throws IOException {
		if (Files.exists(home)) {
			try (Stream<Path> files = Files.walk(home)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Files.createDirectories(home.resolve("Library/Preferences"));
		return Files.createDirectories(home.resolve("AddressBook"));
	}

	static String card(Path addressBook, String uid, String n, String email) throws IOException {
		String card = "BEGIN:VCARD\nVERSION:3.0\nN:" + n + "\n" + (email == null ? "" : "EMAIL;TYPE=INTERNET:" + email + "\n") + "END:VCARD\n";
		Files.writeString(addressBook.resolve(uid + ".vcf"), card);
		return card;
	}
}
