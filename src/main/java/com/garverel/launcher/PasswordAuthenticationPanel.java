/*
 * A Swing form that asks for a user name and a password below a message, laid out on a two-column
 * GridBag grid. Labels sit in the left column, text fields in the right, and the message sits
 * above the field column. ProxyAuthenticator and main place it inside a JOptionPane and read the
 * values back through getUsername and getPassword once the modal dialog returns. Pressing Enter in
 * the password field clicks the window's last focusable button, so the form can be sent from the
 * keyboard.
 */
package com.garverel.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class PasswordAuthenticationPanel extends JPanel {

    /**
     * Sixteen columns sets the preferred width of both fields; their HORIZONTAL fill lets them
     * stretch to the width of the column.
     */
    private JTextField fieldUsername = new JTextField(16);
    private JPasswordField fieldPassword = new JPasswordField(16);

    public PasswordAuthenticationPanel(String message) {
        setLayout(new GridBagLayout());
        JLabel labelMessage = new JLabel(message);
        JLabel labelUsername = new JLabel("Nom d'utilisateur");
        JLabel labelPassword = new JLabel("Mot de passe");

        int padding = 3;

        GridBagConstraints constraints = new GridBagConstraints();
        // The message is placed in column 1 so that it lines up with the fields rather than with
        // the labels.
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, padding, padding, 0);
        add(labelMessage, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        // The right inset of 2 * padding, 6 pixels, puts a wider gap between each label and its
        // field than between rows.
        constraints.insets = new Insets(padding, 0, padding, 2 * padding);
        add(labelUsername, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(padding, 0, padding, 2 * padding);
        add(labelPassword, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(padding, padding, padding, 0);
        add(fieldUsername, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(padding, padding, padding, 0);
        add(fieldPassword, constraints);

        // Intercepte la touche ENTRÉE pour simuler un clic sur le bouton connexion
        fieldPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The window is looked up when the key is pressed, because the panel has no
                    // top-level ancestor while the constructor runs.
                    Container ancestor = fieldPassword.getTopLevelAncestor();
                    // Nothing happens unless the last component is a JButton; in a JOptionPane
                    // dialog the option buttons are laid out after the message panel.
                    Component last = ancestor.getFocusTraversalPolicy().getLastComponent(ancestor);
                    if (last instanceof JButton) {
                        ((JButton) last).doClick();
                    }
                }
            }
        });
    }

    public String getUsername() {
        return fieldUsername.getText();
    }

    /**
     * The password comes back as a char array, not a String, and callers keep it in that form.
     */
    public char[] getPassword() {
        return fieldPassword.getPassword();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            JOptionPane joptionPane = new JOptionPane(
                    new PasswordAuthenticationPanel(
                            "Blabla bla bla blablabla bla Blabla bla bla blablabla bla Blabla bla bla "
                                    + "blablabla bla Blabla bla bla blablabla bla "),
                    JOptionPane.PLAIN_MESSAGE);
            joptionPane.setOptions(new Object[] {"Connexion"});
            JDialog dialog = joptionPane.createDialog("Message dialog");
            // The option pane dialog is modal, so this blocks until the button is clicked or the
            // window is closed. getValue then holds "Connexion" after a click, or null after a
            // close.
            dialog.setVisible(true);
            Object result = joptionPane.getValue();
            System.out.println("result: " + result);
            // A closing event is sent before dispose so that window listeners run as they would on
            // a user close.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            dialog.dispose();
        });
    }
}
