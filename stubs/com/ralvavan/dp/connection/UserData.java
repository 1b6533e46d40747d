// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

public class UserData {

    private Account _account;

    UserData() {}

    void setAccount(Account account) {
        _account = account;
    }

    /**
     * @return the signed-in account, or null when nobody is signed in
     */
    public Account getAccount() {
        return _account;
    }
}
