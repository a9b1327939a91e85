package com.LanmeRo.Best;

import android.content.ContentProvider;

/**
 * Base for using SQLite database in content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * One flag per thread, so each thread tracks its own transaction state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
