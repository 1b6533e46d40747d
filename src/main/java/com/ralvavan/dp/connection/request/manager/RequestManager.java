/*
 * Builds and encodes the parameter maps that request subclasses send. getDefaultDataMap adds the
 * fields shared by all requests, and getDefaultDataToEncrypt adds device ids and the session
 * token. encodeStringWithInfo turns a map into JSON and then encodes it one of two ways, depending
 * on the connection version constant. Until the connection manager is initialized, these builders
 * return an empty map and the encoder returns null. The class also formats colon-joined keys and
 * limit/offset pairs, and broadcasts server errors locally.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.DeviceInfo;
import com.ralvavan.dp.connection.model.certificate.ApplicationDetailsInfo;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class RequestManager {

    public static String INTENT_NAME_ERROR = "INTENT_NAME_ERROR";
    public static String INTENT_TYPE_ERROR = "INTENT_TYPE_ERROR";
    public static String INTENT_VOLLEY_ERROR = "INTENT_VOLLEY_ERROR";
    private Gson _jsonParser;
    protected ConnectionManager _connectionManager;

    public RequestManager(@NonNull ConnectionManager connectionManager) {
        _connectionManager = connectionManager;
        // Turning off Gson's HTML escaping keeps characters such as <, > and = literal in the JSON
        // instead of writing them as unicode escapes.
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        _jsonParser = builder.create();
    }

    /**
     * Example: limit 20 and offset 0 give limit=20 and offset=0. Limit 0 and offset 5 give only
     * offset=5. When both are 0, nothing is added.
     */
    protected static void putLimitOffset(Map<String, Object> dataMap, int limit, int offset) {

        if (limit > 0) {
            dataMap.put("limit", limit);
        }

        if (offset > 0) {
            dataMap.put("offset", offset);
        }
        else if (limit > 0) {
            dataMap.put("offset", 0);
        }
    }

    /**
     * Dates are first rewritten by preformatObjects, then StringUtils.join is called with ":" as
     * the separator.
     */
    protected static String join(Object... objs) {
        return StringUtils.join(preformatObjects(objs), ":");
    }

    private static Object[] preformatObjects(Object[] objs) {
        Object[] res = new Object[objs.length];

        for (int i = 0; i < objs.length; i++) {
            Object o = objs[i];

            // A Date becomes its epoch milliseconds followed by "L", so a Date at 1000 ms becomes
            // "1000L". All other objects are passed through unchanged.
            if (o instanceof Date) {
                o = ((Date) o).getTime() + "L";
            }

            res[i] = o;
        }
        return res;
    }

    /**
     * ConnectionGlobals.DPCONNECTION_VERSION must parse as an integer. Above 10, the JSON is sent
     * as URL-safe Base64 with no padding and no line breaks. Otherwise the DPConnect encoder is
     * used. The raw JSON is returned only if UTF-8 encoding throws.
     */
    protected String encodeStringWithInfo(Map<String, Object> dataMap) {
        if (!_connectionManager.isInitialized()) {
            return null;
        }

        // Json Items
        final String json = _jsonParser.toJson(dataMap);

        // GenerateCompressedData
        if (Integer.parseInt(ConnectionGlobals.DPCONNECTION_VERSION) > 10) {
            try {
                return Base64.encodeToString(json.getBytes("utf-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            return _connectionManager.getDPConnect().encodedDataWithString(json);
        }

        return json;
    }

    protected Map<String, Object> getDefaultDataToEncrypt() {
        Map<String, Object> dataMap = new HashMap<>();

        if (!_connectionManager.isInitialized()) {
            return dataMap;
        }

        fillUDID(dataMap);

        // Token
        if (_connectionManager.getSessionManager().hasSessionOpen()) {
            dataMap.put("token", _connectionManager.getSessionManager().getToken());
        } else {
            dataMap.put("token", "null_token");
        }

        return dataMap;
    }

    /**
     * When a deprecated UDID exists, it goes in uid and the open UDID moves to app_uuid. Otherwise
     * the open UDID alone fills uid.
     */
    protected void fillUDID(final Map<String, Object> dataMap) {

        final DeviceInfo deviceInfo = _connectionManager.getDeviceInfo();

        final String openUDID = deviceInfo.getOpenUDID();
        final String deprecatedUDID = deviceInfo.getDeprecatedUDID();

        if (deprecatedUDID != null) {
            dataMap.put("uid", deprecatedUDID);
            dataMap.put("app_uuid", openUDID);
        } else {
            dataMap.put("uid", openUDID);
        }

    }

    protected Map<String, Object> getDefaultDataMap() {
        return getDefaultDataMap(null, null);
    }

    protected Map<String, Object> getDefaultDataMap(@NonNull CCService service) {
        return getDefaultDataMap(service.getPattern(), service.getService());
    }

    /**
     * Pattern and service are added only when non-empty. The no-argument overload passes null for
     * both, so neither key is added.
     */
    protected Map<String, Object> getDefaultDataMap(String pattern, String service) {
        Map<String, Object> dataMap = new HashMap<>();

        if (!_connectionManager.isInitialized()) {
            return dataMap;
        }

        // Default parameters for all requests
        dataMap.put("appCertificate", getBundleId());
        dataMap.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
        dataMap.put("locale", Locale.getDefault().getLanguage());
        dataMap.put("country", Locale.getDefault().getCountry());
        dataMap.put("version", ConnectionGlobals.DPCONNECTION_VERSION);

        if (!TextUtils.isEmpty(pattern)) {
            dataMap.put("pattern", pattern);
        }

        if (!TextUtils.isEmpty(service)) {
            dataMap.put("service", service);
        }

        return dataMap;
    }

    /**
     * Reads only the first application detail entry, so the certificate must list at least one;
     * with an empty list, get(0) throws.
     */
    private String getBundleId() {

        List<ApplicationDetailsInfo> applicationDetailsInfos = _connectionManager.getCertificate().getApplicationDetailInfo();

        return applicationDetailsInfos.get(0).getBundleId();
    }

    /**
     * A NoServerConnectionError invalidates the session. Separately, any server error is broadcast
     * under INTENT_NAME_ERROR with its type and internal error; that internal error must be a
     * VolleyError for the cast to succeed.
     */
    protected void handleError(ConnectionError error) {
        switch (error.getType()) {
            case NoServerConnectionError:
                _connectionManager.getSessionManager().invalidateSession();
                break;
        }

        if (error.isServerError()) {
            Intent intent = new Intent(INTENT_NAME_ERROR);
            intent.putExtra(INTENT_TYPE_ERROR, error.getType().getConnectionError());
            intent.putExtra(INTENT_VOLLEY_ERROR, (VolleyError) error.getInternalError());
            LocalBroadcastManager.getInstance(_connectionManager.getApplicationContext()).sendBroadcast(intent);

        }
    }

    /**
     * Scopes a cache key to the account, so "issues" becomes "issues:" followed by the account's
     * crypted mail.
     */
    protected String getUserCacheKey(String key) {
        return key + ":" + _connectionManager.getUserData().getAccount().getCryptedMail();
    }
}
