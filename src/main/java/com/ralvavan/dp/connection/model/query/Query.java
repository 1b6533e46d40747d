package com.ralvavan.dp.connection.model.query;

/**
 * Base of the connection's queries: holds the limit set on its builder.
 */
public abstract class Query {

    protected int _limit;

    protected Query() {}

    protected Query(Builder<?, ?> builder) {
        _limit = builder._limit;
    }

    public abstract static class Builder<T extends Builder<T, Q>, Q extends Query> {

        protected int _limit;

        public T setLimit(int limit) {
            _limit = limit;
            return (T) this;
        }
    }
}
