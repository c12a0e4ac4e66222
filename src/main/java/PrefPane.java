import javax.swing.JFrame;

/**
 * The preferences frame that preferences(ApplicationEvent) shows; the Preferences item of the
 * application menu selects the Login tab instead, so nothing creates one.
 */
public class PrefPane extends JFrame {
}
