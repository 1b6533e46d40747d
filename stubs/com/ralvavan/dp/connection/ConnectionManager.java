// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.publisher.OnAllPurchasesResetListener;
import com.ralvavan.dp.connection.listener.publisher.OnAssetsRetrievedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceAddedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceRemovedListener;
import com.ralvavan.dp.connection.model.AssetInfo;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application's connection to the platform. The stand-in signs in any non-empty login with a non-empty
 * password, keeps the test-device state per session and, as billing, holds no purchase. Every answer is
 * delivered on the main thread.
 */
public class ConnectionManager {

    private static ConnectionManager _instance;

    private Context _applicationContext;
    private Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _initialized;
    private DPConnect _dpConnect = new DPConnect();
    private SessionManager _sessionManager = new SessionManager();
    private UserData _userData = new UserData();
    private DeviceInfo _deviceInfo;
    private Certificate _certificate;
    private boolean _testDevice;
    private List<AssetInfo> _purchasedAssets = new ArrayList<>();

    /**
     * One connection per application: the same instance for every screen of the app.
     */
    public static ConnectionManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (_instance == null || _instance._applicationContext != applicationContext) {
            _instance = new ConnectionManager(applicationContext);
        }
        return _instance;
    }

    protected ConnectionManager(Context context) {
        _applicationContext = context.getApplicationContext();
        _deviceInfo = new DeviceInfo(_applicationContext);
        _certificate = new Certificate(_applicationContext.getPackageName());
    }

    /**
     * @param serverUrl the platform's URL; the stand-in contacts nothing, so it is not used
     */
    public void initialize(String serverUrl) {
        _initialized = true;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public Context getApplicationContext() {
        return _applicationContext;
    }

    public DPConnect getDPConnect() {
        return _dpConnect;
    }

    public SessionManager getSessionManager() {
        return _sessionManager;
    }

    public DeviceInfo getDeviceInfo() {
        return _deviceInfo;
    }

    public Certificate getCertificate() {
        return _certificate;
    }

    public UserData getUserData() {
        return _userData;
    }

    /**
     * Opens a session for a non-empty login with a non-empty password (LoginError otherwise). The session is open
     * when this returns; the listener hears of it on the main thread.
     */
    public void connect(String login, String password, final OnConnectionEstablishedListener listener) {
        final ConnectionError error;
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            error = new ConnectionError(ConnectionError.Type.LoginError);
        } else {
            _userData.setAccount(new Account(login, _dpConnect.encodedDataWithString(login)));
            _sessionManager.open(UUID.randomUUID().toString());
            _testDevice = false;
            error = new ConnectionError(ConnectionError.Type.Success);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionEtablished(error);
            }
        });
    }

    public void disconnect() {
        _sessionManager.invalidateSession();
        _userData.setAccount(null);
    }

    public void addTestDevice(final OnTestDeviceAddedListener listener) {
        final ConnectionError error;
        if (!_sessionManager.hasSessionOpen()) {
            error = new ConnectionError(ConnectionError.Type.LoginError);
        } else {
            _testDevice = true;
            error = new ConnectionError(ConnectionError.Type.Success);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTestDeviceAdded(error);
            }
        });
    }

    /**
     * A ServerError when this device was not added as a test device in this session.
     */
    public void removeTestDevice(final OnTestDeviceRemovedListener listener) {
        final ConnectionError error;
        if (!_sessionManager.hasSessionOpen()) {
            error = new ConnectionError(ConnectionError.Type.LoginError);
        } else if (!_testDevice) {
            error = new ConnectionError(ConnectionError.Type.ServerError);
        } else {
            _testDevice = false;
            error = new ConnectionError(ConnectionError.Type.Success);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTestDeviceRemoved(error);
            }
        });
    }

    public void resetAllPurchases(final OnAllPurchasesResetListener listener) {
        final ConnectionError error;
        if (!_sessionManager.hasSessionOpen()) {
            error = new ConnectionError(ConnectionError.Type.LoginError);
        } else {
            _purchasedAssets.clear();
            error = new ConnectionError(ConnectionError.Type.Success);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAllPurchasesReset(error);
            }
        });
    }

    /**
     * Answers the account's purchases under the key "common" (none unless test code added some), or a null map
     * and a LoginError without an open session.
     */
    public void getAssets(final OnAssetsRetrievedListener listener) {
        final Map<String, List<AssetInfo>> assets;
        final ConnectionError error;
        if (!_sessionManager.hasSessionOpen()) {
            assets = null;
            error = new ConnectionError(ConnectionError.Type.LoginError);
        } else {
            assets = new HashMap<>();
            assets.put("common", new ArrayList<>(_purchasedAssets));
            error = new ConnectionError(ConnectionError.Type.Success);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAssetsRetrieved(assets, error);
            }
        });
    }
}
