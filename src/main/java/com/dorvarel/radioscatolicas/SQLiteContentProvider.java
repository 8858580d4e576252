package com.dorvarel.radioscatolicas;

import android.content.ContentProvider;

/**
 * Base class for a content provider backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set to a boolean value if the current thread is in a transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
