import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class JNIWrapper {

	private String uid;
	/**
	 * Preferences file in the user's home Library/Preferences folder, shared by every instance and
	 * by the static methods.
	 */
	private static final String propfilename = System.getProperty("user.home") + "/Library/Preferences/ABGini";
	/**
	 * Holds the "user" and "lastsync" settings, and each contact's status keyed by its UID.
	 */
	private static Properties props = new Properties();
	public static Date lastsync;
	public static File tempFile = null;

	static {
		// Loaded once when the class initializes, before any native method below can be called.
		System.loadLibrary("JNIGenie");
	}

	public static void setSyncTime() {
		lastsync = new Date();
		// Stored as epoch milliseconds so that main can read it back with Long.
		props.setProperty("lastsync", Long.toString(lastsync.getTime()));
		savePreferences();
	}

	static native boolean addGroup(String groupName);

	public static void savePreferences() {
		try {
			FileOutputStream out = new FileOutputStream(propfilename);
			props.store(out, "Preferences for ABGini by Sample Works");
			out.close();
		} catch (IOException e) {
			System.err.println("IOError " + e);
		}
	}

	/**
	 * Der Vergleich zweier Personen erfolgt über die UID
	 *
	 * @param person
	 * @return true wenn die UID gleich sind
	 */

	public boolean equals(Object person) {
		return uid.equals(((JNIWrapper) person).getUID());
	}

	public boolean isUnmatched() {
		// A contact with no recorded status also counts as unmatched; only the exact value
		// "Matched" does not.
		return !props.getProperty(uid, "").equals("Matched");
	}

	/**
	 * Ermittelt die UID eines Kontaktes
	 */

	public String getUID() {
		return uid;
	}

	public void setStatus(String status) {
		props.setProperty(uid, status);
		JNIWrapper.savePreferences();
	}

	public String getStatus() {
		return props.getProperty(uid, "Unknown");
	}

	public Date getModificationDate() throws ParseException {

		// Only the first 19 characters are parsed, matching "yyyy-MM-dd HH:mm:ss"; a shorter
		// native string throws StringIndexOutOfBoundsException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getModificationDate(uid).substring(0, 19));
	}

	public static native String testnative(String input);

	public static boolean setLogin(String username, String password) {
		// The user name is written to disk only by the next savePreferences call. The password is
		// handed to the native side and never stored in props.
		props.setProperty("user", username);
		return setPassword(username, password);
	}

	/**
	 * Ermittelt den vollen Namen eines Kontaktes
	 *
	 * @return Vollständiger Name einer Kontaktes
	 */

	public String getName() {
		String ret[] = getPersonData(uid);
		if (ret == null) {
			return "";
		}
		// Field order is 1, 3, 2, 0, so ["A","B","C","D"] gives "B, D, C A". A null field is left
		// out together with its separator.
		return (ret[1] != null ? ret[1] + ", " : "")
				+ (ret[3] != null ? ret[3] + ", " : "")
				+ (ret[2] != null ? ret[2] + " " : "")
				+ (ret[0] != null ? ret[0] : "");
	}

	/**
	 * Ermittelt die EMAil-Adresse eines Kontaktes
	 *
	 * @return EMail-Adresse des Kontaktes
	 */

	public String getEmail() {
		return getPrimaryEmail(uid);
	}

	/**
	 * Diese Routine erzeugt einen String aus der UID der Person
	 */

	public String toString() {
		System.out.println(" UID " + uid);
		return getPerson(uid);
	}

	/**
	 * Ermittelt alle Kontakte einer Gruppe
	 *
	 * @param gruppeUID Gruppen UID
	 * @return Kontakte einer Gruppe
	 */

	public static JNIWrapper[] getPersonsInGroup(String gruppeUID) {
		String[] puid = getPersons(gruppeUID);
		JNIWrapper[] ret = new JNIWrapper[puid.length];
		for (int i = 0; i < puid.length; i++) {
			StringTokenizer t = new StringTokenizer(puid[i], "\t");
			// Each entry is tab-separated and its first field is the UID. An empty or tab-only
			// entry yields a null element.
			ret[i] = t.hasMoreTokens() ? new JNIWrapper(getUID(t.nextToken())) : null;
		}
		return ret;
	}

	/**
	 * Liefert UID der Gruppe
	 *
	 * @param groupname Gruppenname
	 * @return UID der Gruppe
	 */

	public static String getGroup(String groupname) {
		return getGroupUID(groupname);
	}

	/**
	 * Ermittelt die Anzahl der Komtakte einer Gruppe
	 *
	 * @param groupUID Gruppen UID
	 * @return Anzahl der Kontakte in der Gruppe
	 */

	public static int getGroupCount(String groupUID) {
		return getPersons(groupUID).length;
	}

	/**
	 * Holt alle Mitgleder der Gruppe
	 *
	 * @param groupid
	 */

	public static JNIWrapper[] getMembers(String groupid) {
		String[] puid = getPersons(groupid);
		// Returns null when the native call returns null.
		if (puid != null) {
			JNIWrapper[] ret = new JNIWrapper[puid.length];
			for (int i = 0; i < ret.length; i++) {
				StringTokenizer t = new StringTokenizer(puid[i], "\t");
				ret[i] = t.hasMoreTokens() ? new JNIWrapper(getUID(t.nextToken())) : null;
			}
			return ret;
		}
		return null;
	}

	/**
	 * Setzten den Kontakt über eine VCFCard
	 *
	 * @param data
	 * @throws IOException
	 */

	protected boolean setVCard(String data) throws IOException {
		FileWriter fw = null;
		boolean ret = false;
		try {
			if (tempFile == null) {
				// One temp file is created per run and overwritten for every card written.
				tempFile = File.createTempFile("temp", ".vcf");
			}
			fw = new FileWriter(tempFile);
			fw.write(data);
			// Flushed so the native side reads the complete card from the path.
			fw.flush();
			ret = setVCard(uid, tempFile.getPath());
		} catch (IOException e) {
			throw new IOException("Cannot update card due to IO-exception");
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
		return ret;
	}

	protected String getVCard() {
		return getVCard(uid);
	}

	private final static native String getGroupUID(String groupName);

	private final static native String[] getPersons(String groupUID);

	private final static native String getME();

	private final static native String getPerson(String personUID);

	private final static native String[] getPersonData(String personUID);

	private final static native String getPrimaryEmail(String personUID);

	private final static native String getModificationDate(String personUID);

	private final static native String getVCard(String personUID);

	private final static native boolean setVCard(String personUID, String filePath);

	private final static native String getPassword(String username);

	private final static native boolean setPassword(String username, String password);

	/**
	 * Ein schnelles Parsen der UID
	 *
	 * @param value
	 */

	public static String getUID(String value) {
		StringTokenizer t = new StringTokenizer(value, "\t");
		// An empty or tab-only value is returned unchanged.
		if (t.countTokens() < 1) {
			return value;
		} else {
			return t.nextToken();
		}
	}

	public static void main(String[] args) {
		// Es Muss VOR der Erzeugung der Applicattion übergeben werden.
		System.setProperty("apple.awt.brushMetalLook", "true");
		System.setProperty("apple.laf.useScreenMenuBar", "true");


		// Prüft vorhandene Preferences

		String username = null;
		// Epoch zero stands for no sync yet and is kept if no value is stored.
		lastsync = new Date(0L);

		try {
			File f = new File(propfilename);
			if (f.exists()) {
				FileInputStream in = new FileInputStream(propfilename);
				props.load(in);
				in.close();
				username = props.getProperty("user");
				lastsync = new Date(Long.parseLong(props.getProperty("lastsync", "0")));
			} else {
				// On first run an empty file is created and username stays null.
				f.createNewFile();
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found");
		} catch (IOException e) {
			System.out.println("IO Excetion" + e);
		} catch (Exception e) {
			System.out.println("Load Excetion" + e);
		}
		new AppWindow(username, getPassword(username));
	}

	public JNIWrapper() {
		// The no-argument form wraps the record returned by getME.
		this.uid = getME();
	}

	public JNIWrapper(String uid) {
		this.uid = uid;
	}
}
