package com.ixlerel.dev14624.app1071807;

import android.content.ContentProvider;

/**
 * Content provider base class using SQLite database as the back end.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread sees its own value, null until that thread sets it.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
