import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.eawt.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Quit, and closing the window, save the preferences and end the program, here on a first run. */
class QuitTest {

	@ParameterizedTest
	@ValueSource(strings = { "Quit", "close" })
	void quitSavesPreferencesAndEnds(String how) throws Exception {
		Path home = Path.of("target/quit-home").toAbsolutePath();
		Path book = Home.addressBook(home);
		ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes" + java.io.File.pathSeparator + "target/test-classes",
				"-Djava.library.path=target", "-Duser.home=" + home, "QuitTest", how).inheritIO();
		child.environment().put("ADDRESS_BOOK", book.toString());
		Process program = child.start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		assertTrue(Files.readString(home.resolve("Library/Preferences/ABGini")).contains("Preferences for ABGini"));
		assertTrue(Files.exists(book.resolve("ABGenie.group")));
	}

	/** The program as its user starts it, then the application menu's Quit or the window's close box. */
	public static void main(String[] args) throws Exception {
		AppWindow window = Home.start();
		SwingUtilities.invokeLater(() -> {
			if (args[0].equals("Quit")) {
				Application.getApplication().pick("Quit");
			} else {
				window.dispose();
			}
		});
		Thread.sleep(30000);
		System.exit(1);
	}
}
