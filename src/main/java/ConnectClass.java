/*
 * Runs one complete address-book sync against an HTTP server, entirely inside the ConnectClass
 * constructor. It first posts the username and password. A reply that starts with a session token
 * counts as a login, and its remaining lines fill two tables of server entries: Matched entries
 * with a timestamp, and Open entries with an email. The same lines can also carry status texts and
 * a new server address. Each member of a fixed-named local group, read through JNIWrapper, is then
 * compared with those tables, and the server is asked to delete every entry no member claimed.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConnectClass {
	/**
	 * sessionid starts empty and becomes the first reply line after login; it is appended
	 * unchanged to the server address on every request.
	 */
	String sessionid,username,password;
	/**
	 * Static: the sync.server system property can override the default, and a Server line in a
	 * login reply, read as the text after its first seven characters, replaces it for this sync
	 * and for all later ones in the JVM.
	 */
	private static String server = System.getProperty("sync.server", "http://absync.exampleportal.example/abgenie.php");

	/**
	 * 
	 * @param var
	 * @param str
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public String encode(String var,String str) throws UnsupportedEncodingException{
		// Builds one form pair with the value percent-encoded in UTF-8. For example, var email and
		// value a b@c give email=a+b%40c.
		return var+"="+URLEncoder.encode(str, "UTF-8");
	}
	/**
	 * 
	 * @param msg
	 * @return String
	 * @throws Exception
	 */
	public String sendPost (String msg) throws Exception {
		URL url;
		URLConnection uc;
		DataOutputStream out;
		BufferedReader in;
		String line,ret = "";

		// The body is sent to the server address plus the session id; enabling output makes the
		// HTTP connection send a POST.
		url = new URL(server+sessionid);
        uc = url.openConnection();

        if (!uc.getDoOutput()){uc.setDoOutput(true);}
        if (!uc.getDoInput()) {uc.setDoInput(true); }
        uc.setAllowUserInteraction(false);

        out = new DataOutputStream(uc.getOutputStream());
        // writeBytes keeps only the low byte of each char, which is enough here because every
        // caller builds its message with encode and so sends ASCII.
        out.writeBytes(msg);
        out.close();

        in = new BufferedReader(
        				new InputStreamReader(
                					uc.getInputStream()));

        try {
        // Each line is added with a newline in front of it, so the joined text starts with one
        // extra newline.
        while ((line = in.readLine()) != null) {
        	ret+="\n"+line;
        }
        } finally {
        in.close();
        }
        // Strips that leading newline: lines a and b give \na\nb, which is returned as a\nb. If
        // nothing was read, ret is still the same empty literal, the identity test is true, and an
        // empty string comes back.
        return ret.substring(ret=="" ? 0 : 1);
	}

	/**
	 * 
	 * @param msg
	 * @return String
	 * @throws Exception
	 */
	public String send (String msg) throws Exception {
		URL url;
		URLConnection uc;
		BufferedReader in;
		String line,ret = "";
		// The message goes into the query string. It is joined with & when the session id already
		// starts a query with ?, and with ? otherwise. For example, session id ?s=1 and message
		// get=7 give server?s=1&get=7.
		url = new URL(server+sessionid+
			(sessionid.startsWith("?")?"&":"?")+
			msg);
        uc = url.openConnection();

        // Output is switched off so the connection sends a plain GET.
        if (uc.getDoOutput()) {uc.setDoOutput(false); }
        if (!uc.getDoInput()){uc.setDoInput(true); }
        uc.setAllowUserInteraction(false);

        in = new BufferedReader(
        				new InputStreamReader(
                					uc.getInputStream()));

        try {
        while ((line = in.readLine()) != null) {
        	ret+="\n"+line;
        }
        } finally {
        in.close();
        }
        // Trims the result the same way sendPost does.
        return ret.substring(ret=="" ? 0 : 1);
	}

	
	/** 
	 * ConnectClass
	 * @param name
	 * @param pw
	 * @param aw
	 * @param newLogin
	 * @throws Exception
	 */
	public ConnectClass (String name, String pw, AppWindow aw, boolean newLogin) throws Exception {
		username=name; password=pw;
		String line;
		sessionid="";
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        aw.setTitle("Syncing: Checking Login ...");
        String receive;
        int size, i;
        
        try {
        	
        	aw.setBottomLabel("");
            // The login request is posted while sessionid is still empty, so it goes to the bare
            // server address.
            receive=sendPost(encode("username",username)+"&"+encode("password",password));
            // A reply that starts with this token means success; any other reply is handled by the
            // else branch at the end.
            if (receive.startsWith("?PHPSESSID") ){
                aw.setTitle("Syncing: Login successfull");
                // Stores the accepted credentials both in JNIWrapper and in the window, so the
                // window's next Sync click can tell whether the login changed.
                JNIWrapper.setLogin(username, password);
                aw.setUsername(username);
                aw.setPassword(password);
                StringTokenizer st  = new StringTokenizer(receive,"\n"); 
                // The first reply line is the session query string that every later request
                // carries.
                sessionid = st.nextToken();
                // Online adressbook IDs, dates and values
                Hashtable uidMValues  = new Hashtable();
                Hashtable uidOValues  = new Hashtable();
                boolean sendMe = false;
                while (st.hasMoreTokens()) {
                	line = st.nextToken();
                	// writes the Infos in Hashtable
    		                if (line.startsWith("Matched\t")) {
    		                	StringTokenizer  values = new StringTokenizer(line,"\t");
    		                	values.nextToken();
    		                	String u = values.nextToken();
    		                	// A Matched line holds a tab-separated uid and timestamp. Only the
    		                	// first 14 characters are parsed, year through second, so a
    		                	// shorter value throws and the outer catch shows the error in the
    		                	// bottom label.
    		                	uidMValues.put(u,new SimpleDateFormat("yyyyMMddHHmmss").parse(values.nextToken().substring(0,14)));
    		                }else if (line.startsWith("Open\t")) {
    		                	StringTokenizer values = new StringTokenizer(line,"\t");
    		                	values.nextToken();
    		                	// An Open line maps a uid to the email the server holds for it.
    		                	uidOValues.put(values.nextToken(),values.nextToken());
    		                }else if (line.startsWith("TopLabel\t")) {
    		                	// Drops the 9-character prefix TopLabel plus tab; the BottomLabel
    		                	// plus tab prefix below is 12 characters.
    		                	aw.setTopLabel(line.substring(9));
    		                }else if (line.startsWith("BottomLabel\t")) {
    		                	aw.setBottomLabel(line.substring(12));
    		                }else if (line.startsWith("no vcard")){
                                System.err.println("sendme = ture");
                                // Set when the server says it has no card for this user, which
                                // forces the upload below.
                                sendMe = true;
                            }else if (line.startsWith("Server")){
                                // the server may redirect further requests to another host
                                server = "http://"+line.substring(7);
                            }
                }


                JNIWrapper me = new JNIWrapper();
                // Uploads the user's own card when the server has none, or when the card changed
                // after the last recorded sync.
                if (sendMe || me.getModificationDate().after(JNIWrapper.lastsync)) {
                	// filled out "me" card is uploaded
                    aw.setTitle("Syncing: me ...");
                    this.sendPost( encode("set", me.getVCard()));
                }
           
                // ABGenie is searched
                String groupid = JNIWrapper.getGroup("ABGenie");
                
                // A group that had to be created starts empty, so no member can claim any server
                // entry, and every Matched and Open uid is deleted on the server.
                if (groupid == null) {
                        // ABGenie group is created in AdressBook
                        aw.setTitle("Syncing: Creating ABGenie group in AdressBook ...");
                        JNIWrapper.addGroup("ABGenie");
                        groupid = JNIWrapper.getGroup("ABGenie");
                        // All cards are deleted because the users were deleted from the group
                        Enumeration enumeration = uidMValues.keys();
                        while (enumeration.hasMoreElements()) {
                            send(encode("delete", (String)enumeration.nextElement()));
                        }
                        enumeration = uidOValues.keys();
                        while (enumeration.hasMoreElements()) {
                            send(encode("delete", (String)enumeration.nextElement()));
                        }
                }else {
                        // Now all contacts in group are matched against their online status (Matched, Open)
                        aw.setTitle("Syncing: Matching people ...");
                        JNIWrapper[] personen = JNIWrapper.getMembers(groupid);

                        String uid="";
                        size = personen.length;
                        for (i=0; i<size; i++) {
                        	uid = personen[i].getUID();
                            aw.setTitle("Syncing: User "+ personen[i].getName()+" ...");
                            // For a Matched contact, the server card is fetched when its timestamp
                            // is newer than either the last sync or the contact's local change.
                            // The uid is then removed from the table so the deletion pass skips
                            // it.
                            if (uidMValues.containsKey(uid)) { // User is online AND in this ABGenie
                            	// an update is done
                            	if (JNIWrapper.lastsync.before((Date) uidMValues.get(uid))
                                                || personen[i].getModificationDate().before((Date) uidMValues.get(uid))) {
                                        // a newer entry in online data
                                        personen[i].setVCard(send(encode("get", uid)));
                                        send(encode("get", uid));
                                }
                            	// set up status
                                personen[i].setStatus("Matched");
                            	//remove used uids
                                uidMValues.remove(uid);
                            }else if (uidOValues.containsKey(uid)){ //// User is open in online ABGenie
                                    // An Open contact keeps that status unless its local email
                                    // differs from the server's and the updateEmail reply starts
                                    // with a Matched line. In that case the card is fetched and
                                    // the status becomes Matched.
                                    personen[i].setStatus("Open");
                                    if ( !personen[i].getEmail().equals(uidOValues.get(uid))
                                                    && send(
                                                    		encode("updateEmail", uid)+
                                                    		"&"+
                                                    		encode("email",personen[i].getEmail())
                                                    ).startsWith("Matched\t")) {
                                            	personen[i].setVCard(this.send(encode("get", uid)));
                                               	personen[i].setStatus("Matched");
                                    }
                                    // Removing the uid keeps it out of the deletion pass below.
                                    uidOValues.remove(uid);
                            }else { // User not in online ABGenie
                                    // A contact the server does not know is added with its email.
                                    // If the reply starts with Matched, the card is fetched at
                                    // once; otherwise the contact is marked Open.
                                    if ( send(	encode("add", uid)+"&"+
                                    			encode("email",personen[i].getEmail())
                                        ).startsWith("Matched") ) {
                                            personen[i].setVCard(send(encode("get", uid)));
                                            personen[i].setStatus("Matched");
                                    }
                                    else {
                                            personen[i].setStatus("Open");
                                    }
                            }
                        }
                        // all users not matching offline data -> deleted (closed this way)
                        Enumeration enumeration = uidMValues.keys();
                        // Any uid still left in either table belongs to no current group member,
                        // so it is deleted on the server.
                        aw.setTitle("Syncing: Deleteing former user ...");
                        while (enumeration.hasMoreElements()) {
                                send(encode("delete", (String)enumeration.nextElement()));
                        }
                        enumeration = uidOValues.keys();
                        while (enumeration.hasMoreElements()) {
                                send(encode("delete", (String)enumeration.nextElement()));
                        }
                }
                // After a full pass, a MessageThread is created for the window and JNIWrapper
                // records the sync time.
                aw.setTitle("ABGenie: Syncing completed");
                new MessageThread(aw, "ABGenie");
                JNIWrapper.setSyncTime();
            }
            else {
            		// If a failed login reply starts with BottomLabel and a tab, its text goes to
            		// the title. Any other reply is thrown, so the catch below puts it in the
            		// bottom label.
            		if (receive.startsWith("BottomLabel\t")){
                    	aw.setTitle(receive.substring(12));
                    }else{
                	throw new Exception(receive);
                }
            }
        } catch (Exception e) {
            // Any exception in the sync ends here: the message goes to the bottom label, the trace
            // goes to standard error, and the constructor returns normally.
            aw.setBottomLabel(e.getMessage());
            System.err.println(" URL - ERROR :"+e);
            e.printStackTrace();
        }
	}
}
