/*
 * Supplies a stored user name and password whenever java.net requests authentication; set replaces
 * both and stores empty values for null.
 */
package com.dranotec.core;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The user name and password the update server asks for.
 */
public final class Credentials extends Authenticator {
    private String user = "";
    private char[] password = new char[0];

    public void set(String user, String password) {
        this.user = user == null ? "" : user;
        // The password is kept as a char array, the form PasswordAuthentication takes.
        this.password = password == null ? new char[0] : password.toCharArray();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
