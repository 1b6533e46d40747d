// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.stitch.domain.model.service.error;

public class ConnectionError {

    public enum Type {
        Success(0),
        NoServerConnectionError(1),
        ServerError(2),
        LoginError(3);

        private final int _code;

        Type(int code) {
            _code = code;
        }

        public int getConnectionError() {
            return _code;
        }
    }

    private Type _type;
    private Object _internalError;

    public ConnectionError(Type type) {
        this(type, null);
    }

    /**
     * @param internalError the cause, e.g. a com.android.volley.VolleyError, or null
     */
    public ConnectionError(Type type, Object internalError) {
        _type = type;
        _internalError = internalError;
    }

    public static boolean isSuccess(ConnectionError error) {
        return error != null && error._type == Type.Success;
    }

    public Type getType() {
        return _type;
    }

    public boolean isServerError() {
        return _type == Type.ServerError;
    }

    public Object getInternalError() {
        return _internalError;
    }
}
