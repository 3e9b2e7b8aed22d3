package com.ibm.ralsalor.config.util;

import java.awt.GraphicsEnvironment;
import java.io.Console;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Obtains a password from the user without echoing it.
 */
public class PasswordUtil {

    private PasswordUtil() {
    }

    /**
     * Prompt for a password on the console.
     *
     * @param prompt the prompt text
     * @return the password, or null if there is no console or the input ended
     */
    public static char[] getPasswordViaTerminal(String prompt) {
        Console console = System.console();
        if (console == null)
            return null;
        return console.readPassword("%s", prompt); //$NON-NLS-1$
    }

    /**
     * Prompt for a password in a dialog.
     *
     * @param prompt the prompt text
     * @return the password, or null if no display is available or the dialog was cancelled
     */
    public static char[] getPasswordViaSwing(String prompt) {
        if (GraphicsEnvironment.isHeadless())
            return null;
        JPasswordField field = new JPasswordField(20);
        int answer = JOptionPane.showConfirmDialog(null, new Object[] { prompt, field },
                Messages.PasswordUtil_enter_password, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
            return null;
        return field.getPassword();
    }
}
