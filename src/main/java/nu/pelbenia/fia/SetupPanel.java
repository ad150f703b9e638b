/*
 * Builds the game's setup panel: an Internet-game checkbox with server and port fields, a nickname
 * field, one type selector per colour, and connect, start and reset buttons. Ticking the checkbox
 * swaps two component groups: the network fields and the connect button become usable while the
 * selectors and the start and reset buttons are disabled, and the reverse on untick. Each selector
 * writes a numeric type into its Player, and updateState copies the types back into the selectors
 * after a reset. The start button sets the engine running and calls notifyAll on this panel,
 * waking any thread waiting on its monitor.
 */
package nu.pelbenia.fia;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

class SetupPanel extends JPanel {
    /**
     * Copied once at construction and used as the port field's initial text.
     */
    int defaultPort = Server.defaultPort;
    String defaultServer = "localhost";
    FiaPanel fiaPanel;

    JTextField hostField = null;
    JTextField portField = null;
    JCheckBox connectBox = null;
    JTextField nickField = null;
    JButton startButton = new JButton("Start game");
    JButton serverConnectButton = new JButton("Connect to server");
    JButton resetButton = new JButton("Reset game");
    JTextArea serverTextArea = null;
    JTextField serverInputField = null;

    PlayerTypeSelector redPlayerType;
    PlayerTypeSelector yellowPlayerType;
    PlayerTypeSelector bluePlayerType;
    PlayerTypeSelector greenPlayerType;

    /**
     * Components enabled only while not in network play; enaOnNet holds those enabled only during
     * network play.
     */
    Collection disOnNet = new LinkedList();
    Collection enaOnNet = new LinkedList();
    Collection disNetActive = new LinkedList();

    Client client = null;

    boolean gameIsRunning = false;

    /**
     * Combo box bound to one Player; its entries map to type codes Human=1, Computer=2, None=4 and
     * [Network]=3, so list index and type code differ.
     */
    static class PlayerTypeSelector extends JComboBox {
	Player player;

	public PlayerTypeSelector(final SetupPanel parent, Player player) {
	    super(new String[] {"Human", "Computer", "None", "[Network]"});
	    this.player = player;
	    addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    PlayerTypeSelector box = (PlayerTypeSelector) evt.getSource();
		    // The player field is read when the event fires, so after updateState rebinds it,
		    // later selections go to the new player.
		    if (box.getSelectedItem().equals("Human")) box.player.setType(1);
		    if (box.getSelectedItem().equals("Computer")) box.player.setType(2);
		    if (box.getSelectedItem().equals("None")) box.player.setType(4);
		    if (box.getSelectedItem().equals("[Network]")) box.player.setType(3);
		}
	    } );
	}
    }

    /**
     * Panels must be built before the groups are filled, since portField, hostField, connectBox
     * and the selectors stay null until their setup methods run.
     */
    public SetupPanel(FiaPanel fiaPanel) {
	this.fiaPanel = fiaPanel;
	setBorder(new EmptyBorder(10, 10, 10, 10));
	setLayout(new GridLayout(4, 1));
	add(setupNetworkPanel());
	add(setupNetPlayPanel());
	add(setupPlayerPanel());
	add(setupButtonPanel());
	enaOnNet.add(portField);
	enaOnNet.add(hostField);
	enaOnNet.add(serverConnectButton);
	disOnNet.add(redPlayerType);
	disOnNet.add(yellowPlayerType);
	disOnNet.add(greenPlayerType);
	disOnNet.add(bluePlayerType);
	disOnNet.add(startButton);
	disOnNet.add(resetButton);
	// Applies the checkbox's initial unticked state, enabling the selectors and locking the
	// network fields.
	netEnabled(connectBox.isSelected());
    }
    JPanel setupNetPlayPanel() {
	JPanel p = new JPanel();
	p.setLayout(new FlowLayout(FlowLayout.LEFT));
	nickField = new JTextField("", 5);
	JPanel wrap = new JPanel();
	wrap.setLayout(new LabeledPairLayout());
	wrap.add(new JLabel("Nickname: ", JLabel.RIGHT), "label");
	wrap.add(nickField, "field");
	p.add(wrap);
	return p;
    }
    public String getNickName() {
	return nickField.getText();
    }
    public void setNickName(String nick) {
	nickField.setText(nick);
    }
    JPanel setupNetworkPanel() {
	JPanel p = new JPanel();
	FlowLayout l = new FlowLayout(FlowLayout.LEFT);
	l.setHgap(10);
	p.setLayout(l);
	connectBox = new JCheckBox("Internet game");
	portField = new JTextField(""+defaultPort, 6);
	hostField = new JTextField(fiaPanel.getDefaultServer(), 40);
	connectBox.setEnabled(true);
	connectBox.setSelected(false);
	portField.setEditable(false);
	hostField.setEditable(false);
	serverConnectButton.setEnabled(false);
	// Button change events also fire on press and rollover; the handler sets networkPlay from
	// isSelected, so repeats give the same result.
	connectBox.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent ev) {
		    JCheckBox cb = (JCheckBox) ev.getSource();
		    fiaPanel.engine.networkPlay = cb.isSelected();
		    netEnabled(cb.isSelected());
		}
	    } );
	p.add(connectBox);
	JPanel wrap = new JPanel();
	wrap.setLayout(new LabeledPairLayout());
	wrap.add(new JLabel("Port: ", JLabel.RIGHT), "label");
	wrap.add(portField, "field");
	JPanel wrap2 = new JPanel();
	wrap2.setLayout(new LabeledPairLayout());
	wrap2.add(new JLabel("Server: ", JLabel.RIGHT), "label");
	wrap2.add(hostField, "field");
	p.add(wrap2);
	p.add(wrap);
	return p;
    }
    void netEnabled(boolean onNet) {
	enableDisableComponents(enaOnNet, onNet);
	enableDisableComponents(disOnNet, !onNet);
    }
    /**
     * Text components also get setEditable, so a disabled field is read-only rather than only
     * greyed out.
     */
    void enableDisableComponents(Collection coll, boolean enabled) {
	Iterator iter = coll.iterator();
	while (iter.hasNext()) {
	    JComponent c = (JComponent) iter.next();
	    if (c == null) Server.trace("Warning: null component in collection.");
	    if (c instanceof JTextComponent)
		((JTextComponent) c).setEditable(enabled);
	    c.setEnabled(enabled);
	}
    }
    /**
     * A blank or whitespace-only nickname is passed as null; a port such as "abc" writes an error
     * into the console and leaves client unchanged.
     */
    void connectToServer(JTextArea txt) {
	try {
	    String nick = nickField.getText().trim();
	    if (nick.equals("")) nick = null;
	    client = new Client(nick, hostField.getText(), Integer.parseInt(portField.getText()), txt, fiaPanel);
	    client.start();
	}
	catch (NumberFormatException e) {
	    txt.append("** Error: port is not an integer\n");
	}
    }
    void gameIsRunning(boolean run) {
	gameIsRunning = run;
	// The start button is enabled only while no game runs.
	startButton.setEnabled(!gameIsRunning);
    }
    JPanel setupPlayerPanel() {
	JPanel p = new JPanel();
	p.setLayout(new FlowLayout(FlowLayout.LEFT));
	p.add(new JLabel("Red: "));
	p.add(redPlayerType = new PlayerTypeSelector(this, fiaPanel.redPlayer));
	p.add(new JLabel("Yellow: "));
	p.add(yellowPlayerType = new PlayerTypeSelector(this, fiaPanel.yellowPlayer));
	p.add(new JLabel("Blue: "));
	p.add(bluePlayerType = new PlayerTypeSelector(this, fiaPanel.bluePlayer));
	p.add(new JLabel("Green: "));
	p.add(greenPlayerType = new PlayerTypeSelector(this, fiaPanel.greenPlayer));
	return p;
    }

    /**
     * Rebinds each selector to the given panel's players, then picks the entry that matches each
     * type. Example: type 4 selects index 2, "None"; that may fire the listener, which writes 4
     * back, so the player is unchanged. Any type outside 1 to 4 leaves the selection as it was.
     */
    void updateState(FiaPanel fiaPanel) {
	this.fiaPanel = fiaPanel;
	redPlayerType.player = this.fiaPanel.redPlayer;
	yellowPlayerType.player = this.fiaPanel.yellowPlayer;
	bluePlayerType.player = this.fiaPanel.bluePlayer;
	greenPlayerType.player = this.fiaPanel.greenPlayer;
	PlayerTypeSelector[] psb = new PlayerTypeSelector[] {redPlayerType, yellowPlayerType, bluePlayerType, greenPlayerType};

	// map each player's type to its entry in the selector
	for (int i = 0; i < psb.length; i++) {
	    switch (psb[i].player.getType()) {
	    case 2:
		psb[i].setSelectedIndex(1);
		break;
	    case 1:
		psb[i].setSelectedIndex(0);
		break;
	    case 3:
		psb[i].setSelectedIndex(3);
		break;
	    case 4:
		psb[i].setSelectedIndex(2);
		break;
	    }
	}
    }

    /**
     * Created on the first connect click and reused by later clicks while the client's run flag
     * stays set.
     */
    JFrame serverConsoleFrame = null;
    JPanel setupButtonPanel() {
	JPanel p = new JPanel();
	p.setLayout(new FlowLayout(FlowLayout.RIGHT));
	p.add(serverConnectButton);
	serverConnectButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // If no client exists or its run flag is clear, a fresh console window and client are
		    // built, replacing the previous ones.
		    if (client != null && client.run) {
			serverConsoleFrame.show();
		    }
		    else {
			serverConnectButton.setText("Show console");
			serverConsoleFrame = new JFrame("Connection to "+hostField.getText());
			serverConsoleFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			serverConsoleFrame.getContentPane().setLayout(new BorderLayout());
			serverTextArea = new ConsoleTextArea();
			serverTextArea.setEditable(false);
			serverConsoleFrame.getContentPane().add(new JScrollPane(serverTextArea), BorderLayout.CENTER);
			JPanel serverInput = new JPanel();
			serverInput.setLayout(new BorderLayout());
			serverInputField = new JTextField();
			serverInput.add(serverInputField, BorderLayout.CENTER);
			JButton okButton = new JButton("OK");
			serverInput.add(okButton, BorderLayout.EAST);
			serverConsoleFrame.getContentPane().add(serverInput, BorderLayout.SOUTH);
			serverConsoleFrame.setSize(600, 400);
			serverConsoleFrame.show();
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
				    if (client != null) {
					// The text is read and cleared in a later event-queue task; pressing Enter in
					// the field does the same, as set up below.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						    String actionStr = serverInputField.getText();
						    serverInputField.setText("");
						    client.doCommand(actionStr);
						}
					    } );
				    }
				} } );
			serverInputField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
				    if (client != null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						    String actionStr = serverInputField.getText();
						    serverInputField.setText("");
						    client.doCommand(actionStr);
						}
					    } );
				    }
				} } );
			// Connects only after the console text area exists, so the client's output and port
			// errors have somewhere to go.
			connectToServer(serverTextArea);
			serverInputField.requestFocus();
		    }
		}
	    } );
	p.add(startButton);
	// setupInitialGameState may replace the players, so updateState runs last to rebind the
	// selectors and show their types.
	resetButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    fiaPanel.engine.setRunning(false);
		    startButton.setEnabled(true);
		    fiaPanel.setupInitialGameState();
		    fiaPanel.setStatus("game reset, click 'Start game' to restart");
		    updateState(fiaPanel);
		}
	    } );
	p.add(resetButton);
	startButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // notifyAll requires holding this panel's monitor; without the synchronized block it
		    // throws IllegalMonitorStateException.
		    synchronized (SetupPanel.this) {
			fiaPanel.engine.setRunning(true);
			startButton.setEnabled(false);
			SetupPanel.this.notifyAll();
		    }
		}
	    } );
	return p;
    }
}
