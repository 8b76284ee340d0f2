/*
 * Non-modal Swing window that lists the recipients gathered for one message and reports the user's
 * decision to the waiting Processer. OK calls sayOK; CANCEL or closing the window calls sayNG.
 * Both buttons also dispose the window. The constructor that takes a Processer fills the list and
 * shows the window straight away.
 */
package org.rennefen.checksmtp.daemon;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class ToListDialog extends JDialog {
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();
  private JList jList1 = new JList();
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * The list contents are copied into an array for the JList, so the Processer's later clear()
   * does not empty the view.
   */
  private ArrayList    toList = null;
  /**
   * Must be set through the Processer constructor before a button is pressed or the window is
   * closed, since every handler calls it.
   */
  private Processer   processer = null;


  public ToListDialog() {
    this( null, "", false);
  }
  public ToListDialog( Frame parent, String title, boolean modal) {
    super( parent, title, modal);

    try {
      jbInit();
    } catch( Exception e) {
      e.printStackTrace();
    }
  }

  public ToListDialog(Processer processer, ArrayList toList) {
    // The layout comes from the three-argument constructor, and show() returns at once because the
    // dialog is non-modal, leaving the Processer's thread free to wait for the answer.
    this( null, "TO Check", false);
    this.toList = toList;
    this.processer = processer;
    if (toList != null) {
      jList1.setListData(toList.toArray());
      jList1.setVisible(true);
	}

    this.show();
  }


	private void jbInit() throws Exception {
    jButton2.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton2_actionPerformed(e);
        }
      });
    this.setSize(new Dimension(584, 300));
    // With a null layout, every component is placed only by the absolute bounds set below.
    this.getContentPane().setLayout(null);
    this.setTitle("Conform Mail Destination");
    this.addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          this_windowClosing(e);
        }
      });

    jButton1.setText("OK");
    jButton1.setBounds(new Rectangle(100, 240, 140, 25));
    jButton1.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton1_actionPerformed(e);
        }
      });
    jButton2.setText("CANCEL");
    jButton2.setBounds(new Rectangle(325, 240, 145, 25));
    jList1.setBounds(new Rectangle(25, 25, 455, 200));
    jList1.setSize(new Dimension(500, 200));
    jList1.setToolTipText("null");
    jList1.setValueIsAdjusting(true);
    scrollPane.setBounds(new Rectangle(10, 5, 555, 225));
    scrollPane.getViewport().setView(jList1);
    this.getContentPane().add(scrollPane, null);
    this.getContentPane().add(jButton2, null);
    this.getContentPane().add(jButton1, null);

  }

  private void jButton1_actionPerformed(ActionEvent e) {
    processer.sayOK();
    this.dispose();
  }

  private void jButton2_actionPerformed(ActionEvent e) {
    processer.sayNG();
    this.dispose();
  }

  /**
   * Closing the window counts as cancel. The window is not disposed here; the dialog's default
   * close operation hides it.
   */
  final void this_windowClosing(WindowEvent e) {
    processer.sayNG();
  }
}
