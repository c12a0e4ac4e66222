/*
 * Builds a window titled from the default-locale ABGINIstrings bundle, holding one centred HTML
 * label that describes the program.
 */
import java.awt.BorderLayout;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class AboutBox extends JFrame {

	public AboutBox() {
		// A missing bundle or key makes ResourceBundle throw MissingResourceException here, so the
		// constructor fails.
		super(ResourceBundle.getBundle("ABGINIstrings", Locale.getDefault()).getString("frameConstructor"));
		getContentPane().add(new JLabel("<html><body><center><font size='+1'>ABGenie</font><br>"
				+ "Keeps the contacts of the Address Book group ABGenie<br>in step with ExamplePortal.</center></body></html>",
				JLabel.CENTER), BorderLayout.CENTER);
		pack();
	}
}
