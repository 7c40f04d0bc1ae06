/*
 * Shows a small Swing dialog with a note above a progress bar and drives it through IProgress.
 * Callers set a maximum with setMax, then move a position in their own units with setPos or
 * stepIt. Each move is turned into a percentage and written to the bar, which keeps its default 0
 * to 100 range. showProgress makes the dialog visible, and closeProgress resets the bar, hides the
 * dialog and disposes it.
 */
package cz.valsanix.gui;

import javax.swing.UIManager;

public class ProgressDownloadDialog extends javax.swing.JDialog implements IProgress
{
	private static final long serialVersionUID = 1L;
	
	private String mTitle;
	private String mNote;

	/** Creates new form ProgrssDownloadDialog2 */
    public ProgressDownloadDialog(java.awt.Frame parent, boolean modal, String title, String note)
    {
        super(parent, modal);
        mTitle = title;
        mNote = note;
        // Title and note are stored first because initComponents reads them into the window title
        // and the label. The bar is created there, so it must exist before the next line turns on
        // string painting, which prints the percentage on the bar.
        initComponents();
        jProgressBar1.setStringPainted(true);
        // A null reference centres the packed dialog on the screen.
        setLocationRelativeTo(null);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabelFName = new javax.swing.JLabel();

        // Closing by the window button disposes the dialog but leaves m_current_pos unchanged,
        // unlike closeProgress.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(mTitle);
        setIconImage(null);
        setName("ProgrssDownloadDialog2"); // NOI18N
        setResizable(false);

        jLabelFName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelFName.setText(mNote); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Label and bar share the panel width, at least 326 pixels by default and free to grow.
        // Vertically the label sits above the bar, and the bar is fixed at 36 pixels high.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabelFName, javax.swing.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
            .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jLabelFName, javax.swing.GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the dialog to these preferred sizes, and because it is not resizable that
        // size stays.
        pack();
    }

    private javax.swing.JLabel jLabelFName;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JProgressBar jProgressBar1;

    /**
     * Runs once when the class loads, before any dialog is built, and switches Swing to the
     * platform look. Any failure is ignored and the current look remains.
     */
    static 
    {
    	try
    	{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } 
    	catch (Exception ex) 
    	{
        }
    }

    public ProgressDownloadDialog(String title, String note)
    {
    	// No owner: Swing parents the dialog to its shared hidden frame, which is disposed with its
    	// last dialog. Passing false makes the dialog non-modal, so showProgress does not block the
    	// caller.
    	this(null, false, title, note);
    }
    
    /**
     * setMax should give a positive maximum before setPos or stepIt is called, because
     * redrawProgress divides by it.
     */
    private int m_max = 0;
    private int m_current_pos = 0;
    
    public void setMax(int max)
    {
    	// Only stores the value; the bar changes at the next setPos or stepIt.
    	m_max = max;
    }
    
    public void setPos(int pos)
    {
    	m_current_pos = pos;
    	redrawProgress();
    }

    public void stepIt(int step)
    {
    	// A negative step moves the bar back.
    	m_current_pos += step; 
    	redrawProgress();
    }

	@Override
	public void showProgress() 
	{
      this.setVisible(true);
	}

	@Override
	public void closeProgress() 
	{
		// The bar and the position are reset before hiding, so a dialog that is shown again does
		// not start from the old value.
		m_current_pos = 0;
		jProgressBar1.setValue(jProgressBar1.getMinimum());
        this.setVisible(false);
        this.dispose();
	}
	
	private void redrawProgress()
	{
		// current position as a percentage of the maximum
		int pos = (int)((float)m_current_pos / m_max * 100);
		jProgressBar1.setValue(pos);
	}

	@Override
	public boolean isProgressShown() 
	{
		
		return this.isVisible();
	}
}
