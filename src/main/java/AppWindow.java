/*
 * Builds a fixed-size Swing window with a Login tab and a Status tab, hooks it into the macOS
 * application menu, and starts a background sync when the Sync button is pressed. The constructor
 * runs initFields first. It then loads the resource bundle, which createActions needs for its
 * labels, and then calls addMenus, which needs those actions. A Sync click passes the typed name
 * and password to ConnectClass on a new thread, and ConnectClass reports progress back through
 * setTitle, setTopLabel, setBottomLabel and the credential setters. Closing the window disposes
 * it, and the WINDOW_CLOSED event that follows ends the program through quit.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.TextAction;

/**
 * Acts as its own ActionListener; in this class it is registered only on the Sync button.
 */
public class AppWindow extends JFrame implements ActionListener {
    
	/**
	 * Static, so every AppWindow instance shares one menu bar; addMenus adds to it and installs it
	 * on the frame.
	 */
	static final JMenuBar mainMenuBar = new JMenuBar();
    
    private Font font;
    
    protected ResourceBundle resbundle;
       
    protected AboutBox aboutBox;
    protected PrefPane prefs;
  	private Application fApplication;
    
    protected Action newAction;
    protected Action openAction;
    protected Action closeAction;
    protected Action saveAction;
    protected Action saveAsAction;
    protected Action undoAction;
    protected Action cutAction;
    protected Action copyAction;
    protected Action pasteAction;
    protected Action clearAction;
    protected Action selectAllAction;
    
    protected JMenu fileMenu, editMenu;

    protected JLabel topL, bottomL;
    protected JPasswordField passwordfield;
    protected JTextField namefield;
    
    /**
     * These hold the constructor values at first, and ConnectClass replaces them through
     * setUsername and setPassword after a successful login. The constructor turns null into an
     * empty string so that the equals calls in actionPerformed have a string to work on.
     */
    protected String username, password;
    
    protected JButton sync;
    protected JTabbedPane tabs;
    
    public void actionPerformed(ActionEvent e){
    	if (e.getSource() == sync) {
    		// the sync runs beside the event thread, one at a time, so that the window shows its progress
    		new Thread() { public void run() { synchronized (sync) {
            try {
             	AppWindow.this.setBottomLabel("");
                AppWindow.this.setTopLabel("");
                // Compares the fields with the last accepted credentials. Example: the stored name
                // is empty and the user types a name, so sameLogin is false and ConnectClass
                // receives true, meaning the login changed.
                boolean sameLogin = username.equals(namefield.getText()) && password.equals(new String(passwordfield.getPassword()));
                // ConnectClass runs the whole sync inside its constructor, so this worker thread
                // stays here until the sync ends. Failures in the sync are caught inside
                // ConnectClass and shown in the bottom label.
                new ConnectClass(namefield.getText(),new String(passwordfield.getPassword()),AppWindow.this,!sameLogin);
            } catch (Exception ex){
                System.err.println("Error in sync"+ex);
                ex.printStackTrace();
            }
    		}}}.start();
        }	
    }
    
    public void setUsername(String name){
    	username = name;
    }
    
    public void setPassword(String pw){
    	password = pw;
    }

    public void setTopLabel (String text){
        topL.setText(text);
    }
    
    public void setBottomLabel (String text){
        bottomL.setText(text);
    }
    
    /**
     * aboutBox must already exist; handleAbout creates it before calling this.
     */
    public void about(ApplicationEvent e) {
        aboutBox.setResizable(false);
        aboutBox.setVisible(true);
        aboutBox.show();
      }

    public void preferences(ApplicationEvent e) {
        prefs.setResizable(false);
        prefs.setVisible(true);
        prefs.show();
      }

    public void quit(ApplicationEvent e) {
        quit();
    }

    /**
     * Saves preferences through JNIWrapper before the JVM exits. Both the menu quit and the window
     * close in this class end up here.
     */
    public void quit(){
        JNIWrapper.savePreferences();
    	System.exit(0);
    }
    

    /**
     * The constructor sets DISPOSE_ON_CLOSE, so closing the window disposes it and disposal
     * delivers WINDOW_CLOSED here. That means closing the window also saves preferences and exits.
     * super runs first so normal window handling, including the dispose itself, still takes place.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSED) {
            quit();
        }
    }
    
	/**
	 * createActions
	 */
	public void createActions(){
		
		// The platform's menu shortcut modifier, so the same letters map to Command on macOS and
		// to Control on most other systems.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		
		// Every label comes from resbundle, so this method must run after the bundle has been
		// loaded.
		newAction = new newActionClass(resbundle.getString("newItem"), KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
		openAction = new openActionClass(resbundle.getString("openItem"), KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
		closeAction = new closeActionClass(resbundle.getString("closeItem"), KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutKeyMask));
		saveAction = new saveActionClass(resbundle.getString("saveItem"), KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
		// Save As and Clear are built without an accelerator key.
		saveAsAction = new saveAsActionClass(resbundle.getString("saveAsItem"));
		
		undoAction = new undoActionClass(resbundle.getString("undoItem"), KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask));
		cutAction = new cutActionClass(resbundle.getString("cutItem"), KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));
		copyAction = new copyActionClass(resbundle.getString("copyItem"), KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));
		pasteAction = new pasteActionClass(resbundle.getString("pasteItem"), KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));
		clearAction = new clearActionClass(resbundle.getString("clearItem"));
		selectAllAction = new selectAllActionClass(resbundle.getString("selectAllItem"), KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask));
	}
	
	/**
	 * addMenus
	 */
	public void addMenus(){
		
	// Menu 1 (File)
		fileMenu = new JMenu(resbundle.getString("fileMenu"));
		
		// Each JMenuItem takes its text and its accelerator from the Action it wraps.
		fileMenu.add(new JMenuItem(newAction));
		fileMenu.add(new JMenuItem(openAction));
		fileMenu.add(new JMenuItem(closeAction));
		fileMenu.add(new JMenuItem(saveAction));
		fileMenu.add(new JMenuItem(saveAsAction));
		
	//Menu 2 (Edit)
		editMenu = new JMenu(resbundle.getString("editMenu"));
		
		editMenu.add(new JMenuItem(cutAction));
		editMenu.add(new JMenuItem(copyAction));
		editMenu.add(new JMenuItem(pasteAction));
		editMenu.add(new JMenuItem(clearAction));
		editMenu.addSeparator();
		editMenu.add(new JMenuItem(selectAllAction));
		
		mainMenuBar.add(editMenu);
		
	// add mainMenuBar to Frame
		setJMenuBar(mainMenuBar);
	}

    /**
     * Creates the widgets that the constructor fills and lays out, so it must run before anything
     * else in the constructor touches them.
     */
    private final void initFields() {
        font = new Font("serif", Font.BOLD | Font.ITALIC, 36);

        // Handle to the macOS application object, used later for the About, Preferences and Quit
        // menu hooks.
        fApplication = Application.getApplication();

        topL = new JLabel("");
        bottomL = new JLabel("");
        
        passwordfield = new JPasswordField();
        namefield = new JTextField();
        sync = new JButton(" Sync ");
        
    	tabs = new JTabbedPane();
    }

	public  AppWindow(String username, String password) {
		super("");
		
		this.initFields();
		
		// Null credentials become empty strings before they reach setText and the stored fields.
		if (username==null) username="";
		if (password==null) password="";
		
		this.setResizable(false);
		
		this.username = username;
		this.password = password;
		this.namefield.setText(username);
		this.passwordfield.setText(password);
		
	// retrieve the local Resource Bundle
        try {

            // Loads the bundle for the default locale; it supplies the window title and every menu
            // and action label read below.
            resbundle = ResourceBundle.getBundle("ABGINIstrings", Locale.getDefault());

        } catch(Exception noRB) {
            System.err.println("No ResourceBundle");
        }
	
	// title of application window
		this.setTitle(resbundle.getString("frameConstructor"));
		Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());


    	JPanel login = new JPanel();
    	login.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	// Every cell fills horizontally, with no insets and zero weight, so the grid keeps its
    	// preferred size inside the fixed window.
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.insets = new Insets(0, 0, 0, 0);
    	c.weighty = 0;
        
        c.gridheight=1;
 
        // Row 0 holds the top status label, spanning four columns.
        c.gridx = 0;
        c.gridwidth =4;
        c.weightx = 0.0;
        c.gridy = 0;
        login.add(topL, c);

        // reserve room for the longest status text
        bottomL.setText("Syncing: Checking Login ...");
        // The label is measured while it holds its longest message, then cleared, and that size is
        // pinned. This keeps the row's width and height while the label is empty, so the layout
        // does not jump when ConnectClass writes a status.
        Dimension d = bottomL.getPreferredSize();
        bottomL.setText("");
        bottomL.setPreferredSize(d);
        c.gridy = 5;    //bottom of space
        login.add(bottomL, c);

        // From here on, widgets start in column 1; the explanation spans columns 1 and 2 in row 1.
        c.gridx = 1;
        c.gridwidth =2;
        c.weightx = 0.0;
        JLabel explanation = new JLabel("<html><body><font size='+1'>Login at ExamplePortal</font></body></html>");
        c.gridy = 1;
        login.add(explanation, c);
        
        // The two captions go in column 1, in rows 2 and 3, because gridy steps from 1 to 2 and
        // then to 3.
        c.gridwidth =1;
        c.gridy++;
        login.add(new JLabel("  Name "), c);
        c.gridy++;
        login.add(new JLabel("  Password "), c);
        
        // Resetting gridy to 1 and moving to column 2 places each widget beside its caption. The
        // name field lands in row 2, the password field in row 3 and the Sync button in row 4.
        c.gridy = 1;
        c.gridx++;
        c.gridy++;
        login.add(namefield, c);
        c.gridy++;
        login.add(passwordfield, c);
        c.gridy++;
        login.add(sync, c);
        

	// status table
    	JPanel table = new JPanel();
    	table.setLayout(new BorderLayout());
    	table.add(new JLabel(" Contacts in ABGenie"),BorderLayout.NORTH);
    	// The Status tab lists the group members that GroupTableModel reads when it is built.
    	table.add(new JScrollPane(new JTable(new GroupTableModel())),BorderLayout.CENTER);

	// create actions
		this.createActions();
		
	// add menus
		this.addMenus();
		
	// dispose the window when the user closes it
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
	// set some apple stuff
		fApplication.setEnabledPreferencesMenu(true);
                     
	// add apple stuff
        fApplication.addApplicationListener(new ApplicationAdapter() {
            
          // Creates the about dialog on first use and then shows it. Marking the event handled
          // keeps the system's default about panel from appearing.
          public final void handleAbout(ApplicationEvent e) {
            if(aboutBox == null)
              aboutBox = new AboutBox();
            about(e);
            e.setHandled(true);
          }

          // The Preferences menu item, enabled above, only switches to the Login tab at index 0.
          public final void handlePreferences(ApplicationEvent e){
        	  tabs.setSelectedIndex(0);
          }
          
          // Quitting from the application menu takes the same path as closing the window.
          public final void handleQuit(ApplicationEvent e) {
            quit(e);
          }
        });

        try {
 
        	// The order of the tabs fixes their indices: Login is 0, which the Preferences handler
        	// selects, and Status is 1.
        	tabs.addTab("Login", null , login);
            tabs.addTab("Status", null, table);
            tabs.setSelectedIndex(0);
            contentPane.add(tabs, BorderLayout.CENTER);

        } catch (Exception e) {
            System.err.println(" Tab-Exception "+e);
        }

        // Registered after the tabs are in place; each click starts a new sync thread.
        sync.addActionListener(this);
        // Fixed size, matching the earlier setResizable(false).
        this.setSize(422,326);
	// show the window on screen
		this.setVisible(true);

	}


    /**
     * The File menu actions and Undo only print a line to standard output. Each constructor stores
     * its KeyStroke under ACCELERATOR_KEY so the menu item shows and honours the shortcut.
     */
    public class newActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("New...");
        }
        public newActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class openActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("Open...");
        }
        public openActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class closeActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("Close...");
        }
        public closeActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }
    
    public class saveActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("Save...");
        }
        public saveActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class saveAsActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("Save As...");
        }
        public saveAsActionClass(String txt){
            super(txt);
        }
    }
    
    public class undoActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        	System.out.println("Undo...");
        }
        public undoActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }
    
    /**
     * The Edit actions extend TextAction, whose getFocusedComponent returns the text component
     * that has focus, or the last one that had it. That lets Cut act on the name or password
     * field. The null check covers the case where no text component is found.
     */
    public class cutActionClass extends TextAction {
        public void actionPerformed(ActionEvent e) {
        	if (getFocusedComponent() != null) {getFocusedComponent().cut();}
        }
        public cutActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class copyActionClass extends TextAction {
        public void actionPerformed(ActionEvent e) {
        	if (getFocusedComponent() != null) {getFocusedComponent().copy();}
        }
        public copyActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class pasteActionClass extends TextAction {
        public void actionPerformed(ActionEvent e) {
        	if (getFocusedComponent() != null) {getFocusedComponent().paste();}
        }
        public pasteActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }
    
    public class clearActionClass extends TextAction {
	    public void actionPerformed(ActionEvent e) {
	    	// Clear deletes the selection by replacing it with an empty string, without touching
	    	// the clipboard.
	    	if (getFocusedComponent() != null) {getFocusedComponent().replaceSelection("");}
	    }
	    public clearActionClass(String txt){
	        super(txt);
	    }
    }
    
    
    public class selectAllActionClass extends TextAction {
        public void actionPerformed(ActionEvent e) {
        	if (getFocusedComponent() != null) {getFocusedComponent().selectAll();}
        }
        public selectAllActionClass(String txt, KeyStroke shortCut){
            super(txt);
	    	this.putValue(Action.ACCELERATOR_KEY, shortCut);
        }
    }

    public class syncActionClass extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            System.out.println("Syncing now...");
        }
        public syncActionClass(String txt){
            super(txt);
        }
    }

}
