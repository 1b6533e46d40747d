/*
 * Builds a search query: the generic builder stores the search text on a private scratch
 * SearchQuery, and the builder constructor copies it across after the parent constructor has run.
 */
package com.ralvavan.dp.connection.model.query.search;

import com.ralvavan.dp.connection.model.query.Query;

public class SearchQuery extends Query {

    private String _searchRequest;

    protected SearchQuery() {}

    protected SearchQuery(final Builder builder) {
        super(builder);
        _searchRequest = builder._query._searchRequest;

        // This check runs after super(builder), so a limit of zero or below makes construction
        // fail with a RuntimeException.
        if (_limit <= 0) {
            throw new RuntimeException("limit must be > 0");
        }
    }

    public String getSearchRequest() {
        return _searchRequest;
    }

    protected abstract static class Builder<T extends Builder<T, Q>, Q extends Query> extends Query.Builder<T, Q> {

        private SearchQuery _query = new SearchQuery();

        public T setSearchRequest(final String searchRequest) {
            _query._searchRequest = searchRequest;

            return (T) this;
        }
    }
}
