/*
 * Abstract base for content providers that keeps a per-thread flag, so each thread sees its own
 * value, which starts as null.
 */
package com.mivorio.dev391844.app598321;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();	
}
