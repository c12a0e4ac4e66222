/*
 * Shows the members of a fixed-named local group as a read-only three-column table of name, email
 * and sync status. The constructor reads the members once through JNIWrapper and creates the group
 * if it is missing.
 */
import javax.swing.table.AbstractTableModel;

public class GroupTableModel extends AbstractTableModel {
	protected String groupid;
	protected JNIWrapper[] personen = null;
	
	protected String[] columnNames = { "Name", "eMail", "Status" };
    protected Class[] columnClasses = { String.class, String.class, String.class };
    public GroupTableModel() {
    	groupid=JNIWrapper.getGroup("ABGenie");
    	// When the group has just been created, personen stays null, which getRowCount reports as
    	// zero rows.
    	if (groupid==null) {
    		JNIWrapper.addGroup("ABGenie");
    		groupid=JNIWrapper.getGroup("ABGenie");
    	}else {
    		personen = JNIWrapper.getMembers(groupid);
    	}
    }
    
    public int getColumnCount() {
        return 3;
    }
    public int getRowCount() {
        return personen==null ? 0 : personen.length;
    }
    public String getColumnName(int col) {
        return columnNames[col];
    }
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }
    /**
     * Column 0 gives the name, column 1 the email, and any other index the status.
     */
    public Object getValueAt(int row, int col) {
        if (col==0)
        	return personen[row].getName();
        else if (col==1)
        	return personen[row].getEmail();
        else
            return personen[row].getStatus();
    }
}
