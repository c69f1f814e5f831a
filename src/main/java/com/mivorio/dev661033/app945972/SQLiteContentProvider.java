/*
 * Abstract ContentProvider base that holds a private per-thread inTransaction flag.
 */
package com.mivorio.dev661033.app945972;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
