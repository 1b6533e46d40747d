package com.ralvavan.dp.mykiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.connection.Account;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.publisher.OnAllPurchasesResetListener;
import com.ralvavan.dp.connection.listener.publisher.OnAssetsRetrievedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceAddedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceRemovedListener;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;

/**
 * The kiosk's account on the publishing platform, over the application's connection. Every answer comes back to
 * its listener on the main thread.
 */
public class AccountManager {

    private static final String PREF_NAME = "MKAccountPref";
    private static final String KEY_DEFAULT_ACCOUNT_NAME = "defaultAccountName";

    private ConnectionManager _connectionManager;
    private SharedPreferences _prefs;

    /**
     * @param listener told when a session opened from another screen is still open
     */
    public AccountManager(Context context, String digitalPublishingUrl, final OnConnectionEstablishedListener listener) {
        _prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        _connectionManager = ConnectionManager.getInstance(context);
        _connectionManager.initialize(digitalPublishingUrl);

        if (isLogged()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionEtablished(new ConnectionError(ConnectionError.Type.Success));
                }
            });
        }
    }

    /**
     * On success the login is kept as the default account name when remember is checked, and forgotten otherwise.
     */
    public void connectWithUser(final String login, String password, final boolean remember, final OnConnectionEstablishedListener listener) {
        _connectionManager.connect(login, password, new OnConnectionEstablishedListener() {
            @Override
            public void onConnectionEtablished(ConnectionError error) {
                if (ConnectionError.isSuccess(error)) {
                    if (remember) {
                        _prefs.edit().putString(KEY_DEFAULT_ACCOUNT_NAME, login).commit();
                    } else {
                        _prefs.edit().remove(KEY_DEFAULT_ACCOUNT_NAME).commit();
                    }
                }
                listener.onConnectionEtablished(error);
            }
        });
    }

    public void disconnect() {
        _connectionManager.disconnect();
    }

    public boolean isLogged() {
        return _connectionManager.getSessionManager().hasSessionOpen();
    }

    /**
     * @return the signed-in account's login, or null
     */
    public String getAccountName() {
        Account account = _connectionManager.getUserData().getAccount();
        return account != null ? account.getMail() : null;
    }

    public String getDefaultAccountName() {
        return _prefs.getString(KEY_DEFAULT_ACCOUNT_NAME, "");
    }

    public void addAsTestDevice(OnTestDeviceAddedListener listener) {
        _connectionManager.addTestDevice(listener);
    }

    public void removeAsTestDevice(OnTestDeviceRemovedListener listener) {
        _connectionManager.removeTestDevice(listener);
    }

    public void resetAllPuchases(OnAllPurchasesResetListener listener) {
        _connectionManager.resetAllPurchases(listener);
    }

    public void getAssets(OnAssetsRetrievedListener listener) {
        _connectionManager.getAssets(listener);
    }
}
