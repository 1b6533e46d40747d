// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

public class Account {

    private String _mail;
    private String _cryptedMail;

    Account(String mail, String cryptedMail) {
        _mail = mail;
        _cryptedMail = cryptedMail;
    }

    public String getMail() {
        return _mail;
    }

    /**
     * The mail as the server keys it; here the connection's encoder applied to the mail (no encryption).
     */
    public String getCryptedMail() {
        return _cryptedMail;
    }
}
