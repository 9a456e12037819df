/*
 * Stand-in for LitePal's FluentQuery (org.litepal, which no registry here serves): the query that
 * LitePal.where(...) returns. Only find(Class, boolean); isEager is ignored (no associations).
 */
package org.litepal;

import org.litepal.crud.ModelStore;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private final String where;
    private final String[] args;

    FluentQuery(String[] conditions) {
        where = conditions.length > 0 ? conditions[0] : null;
        args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /** The rows of the table of {@code modelClass} that match the conditions. */
    public <T> List<T> find(Class<T> modelClass, boolean isEager) {
        return ModelStore.query(modelClass, where, args);
    }
}
