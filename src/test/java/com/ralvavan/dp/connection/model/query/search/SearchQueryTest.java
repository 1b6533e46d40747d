package com.ralvavan.dp.connection.model.query.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SearchQueryTest {

    /** SearchQuery and its builder are for subclassing: a concrete query with its builder. */
    static class TitleSearch extends SearchQuery {
        TitleSearch(Builder builder) {
            super(builder);
        }

        int limit() {
            return _limit;
        }

        static class Builder extends SearchQuery.Builder<Builder, TitleSearch> {
            TitleSearch build() {
                return new TitleSearch(this);
            }
        }
    }

    @Test
    public void carriesSearchTextAndLimitAndRefusesALimitOfZero() {
        TitleSearch query = new TitleSearch.Builder().setSearchRequest("kiosk").setLimit(20).build();
        assertEquals("kiosk", query.getSearchRequest());
        assertEquals(20, query.limit());

        assertThrows(RuntimeException.class, () -> new TitleSearch.Builder().setSearchRequest("kiosk").setLimit(0).build());
    }
}
