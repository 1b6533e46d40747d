package com.ralvavan.dp.connection.request.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.DeviceInfo;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /** The library's callers subclass it; the test only opens its protected parts. */
    static class Requests extends RequestManager {
        Requests(ConnectionManager cm) {
            super(cm);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ConnectionManager cm;
    private Requests requests;

    @Before
    public void connect() {
        Locale.setDefault(Locale.FRANCE);
        cm = ConnectionManager.getInstance(app);
        cm.initialize("http://127.0.0.1/");
        cm.connect("reader@example.com", "secret", error -> { });
        requests = new Requests(cm);
    }

    @Test
    public void buildsTheParametersOfARequest() {
        Map<String, Object> data = requests.getDefaultDataMap(new CCService("issues", "list"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("appCertificate", app.getPackageName());
        expected.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
        expected.put("locale", "fr");
        expected.put("country", "FR");
        expected.put("version", "11");
        expected.put("pattern", "issues");
        expected.put("service", "list");
        assertEquals(expected, data);

        Map<String, Object> toEncrypt = requests.getDefaultDataToEncrypt();
        assertEquals(cm.getDeviceInfo().getOpenUDID(), toEncrypt.get("uid"));
        assertEquals(cm.getSessionManager().getToken(), toEncrypt.get("token"));
        assertEquals(2, toEncrypt.size());

        // URL-safe, unpadded, on one line: '>' and '?' in the JSON give '-' and '_', never '+' or '/'.
        Map<String, Object> map = new HashMap<>();
        map.put("q", ">>>???");
        String encoded = requests.encodeStringWithInfo(map);
        assertEquals("eyJxIjoiPj4-Pz8_In0", encoded);
        assertEquals("{\"q\":\">>>???\"}", new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8));

        assertEquals("issues:" + cm.getUserData().getAccount().getCryptedMail(), requests.getUserCacheKey("issues"));
        assertEquals("a:1000L:2", RequestManager.join("a", new Date(1000), 2));
    }

    @Test
    public void uninitializedConnectionGivesEmptyMapsAndNoEncoding() {
        ConnectionManager fresh = new ConnectionManager(app) { };
        Requests early = new Requests(fresh);

        assertTrue(early.getDefaultDataMap(new CCService("issues", "list")).isEmpty());
        assertTrue(early.getDefaultDataToEncrypt().isEmpty());
        assertNull(early.encodeStringWithInfo(new HashMap<String, Object>()));
    }

    @Test
    public void deprecatedIdStaysUidAndOpenIdMovesToAppUuid() {
        final DeviceInfo old = new DeviceInfo(app) {
            @Override
            public String getDeprecatedUDID() {
                return "old-udid";
            }
        };
        ConnectionManager upgraded = new ConnectionManager(app) {
            @Override
            public DeviceInfo getDeviceInfo() {
                return old;
            }
        };
        upgraded.initialize("http://127.0.0.1/");

        Map<String, Object> toEncrypt = new Requests(upgraded).getDefaultDataToEncrypt();
        assertEquals("old-udid", toEncrypt.get("uid"));
        assertEquals(old.getOpenUDID(), toEncrypt.get("app_uuid"));
    }

    @Test
    public void withoutSessionTokenIsNullTokenAndEmptyPatternServiceAreLeftOut() {
        cm.disconnect();

        assertEquals("null_token", requests.getDefaultDataToEncrypt().get("token"));
        Map<String, Object> data = requests.getDefaultDataMap("", null);
        assertFalse(data.containsKey("pattern"));
        assertFalse(data.containsKey("service"));
    }

    @Test
    public void versionTenOrLessUsesTheConnectionsOwnEncoder() {
        Map<String, Object> map = new HashMap<>();
        map.put("q", ">>>???");
        String saved = ConnectionGlobals.DPCONNECTION_VERSION;
        ConnectionGlobals.DPCONNECTION_VERSION = "10";
        try {
            assertEquals(cm.getDPConnect().encodedDataWithString("{\"q\":\">>>???\"}"), requests.encodeStringWithInfo(map));
            assertEquals("10", requests.getDefaultDataMap().get("version"));
        } finally {
            ConnectionGlobals.DPCONNECTION_VERSION = saved;
        }
    }

    @Test
    public void lostConnectionClosesSessionAndServerErrorIsBroadcast() {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(RequestManager.INTENT_NAME_ERROR));

        requests.handleError(new ConnectionError(ConnectionError.Type.NoServerConnectionError));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cm.getSessionManager().hasSessionOpen());
        assertTrue(received.isEmpty());

        VolleyError volley = new VolleyError("HTTP 500");
        requests.handleError(new ConnectionError(ConnectionError.Type.ServerError, volley));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals(ConnectionError.Type.ServerError.getConnectionError(), intent.getIntExtra(RequestManager.INTENT_TYPE_ERROR, -1));
        assertSame(volley, intent.getSerializableExtra(RequestManager.INTENT_VOLLEY_ERROR));
    }

    @Test
    public void putLimitOffsetAddsOnlyMeaningfulKeys() {
        Map<String, Object> both = new HashMap<>();
        RequestManager.putLimitOffset(both, 20, 0);
        assertEquals(20, both.get("limit"));
        assertEquals(0, both.get("offset"));
        assertEquals(2, both.size());

        Map<String, Object> none = new HashMap<>();
        RequestManager.putLimitOffset(none, 0, 0);
        assertTrue(none.isEmpty());

        Map<String, Object> offsetOnly = new HashMap<>();
        RequestManager.putLimitOffset(offsetOnly, 0, 5);
        assertEquals(5, offsetOnly.get("offset"));
        assertEquals(1, offsetOnly.size());
    }
}
