package com.garverel.launcher;

import java.awt.event.WindowEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Answers JDK proxy authentication requests by showing PasswordAuthenticationPanel in a modal
 * dialog the first time. The entered name and password are kept in fields and reused for every
 * later request, with no further prompt.
 */
class ProxyAuthenticator extends Authenticator {

    private String username;
    private char[] password;

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The request is written to standard output, and the target URL is added only when the JDK
        // supplies one.
        System.out.println("Authentication required for " + getRequestingProtocol() + " proxy "
                + getRequestingHost() + ":" + getRequestingPort()
                + (getRequestingURL() != null ? " to connect to " + getRequestingURL() : ""));
        // The prompt appears only while username is null. Closing the dialog without clicking
        // still stores whatever was typed, possibly empty text, and that value is reused
        // afterwards.
        if (username == null) {
            PasswordAuthenticationPanel panel =
                    new PasswordAuthenticationPanel("Le proxy " + getRequestingProtocol() + " "
                            + getRequestingHost() + ":" + getRequestingPort()
                            + " demande un nom d'utilisateur et un mot de passe.");
            JOptionPane optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE);
            optionPane.setOptions(new Object[] {"Connexion"});
            JDialog dialog = optionPane.createDialog(
                    getRequestingPrompt() != null ? getRequestingPrompt() : "Authentification requise");
            dialog.setVisible(true);
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            dialog.dispose();
            
            username = panel.getUsername();
            password = panel.getPassword();
        }
        return new PasswordAuthentication(username, password);
    }

}
