package com.motorola.android.motophoneportal.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

/**
 * Stand-in for a content provider of the phone's OS (stubs/: not the product). Robolectric has
 * none, so each one is a plain SQLite database holding only the tables and columns that the
 * app's own queries name. Selections, arguments and sort orders are run by SQLite as given.
 * A subclass names its tables and says which table, and which rows, each Uri stands for.
 */
public abstract class StandInProvider extends ContentProvider {

    /** A table, and the extra selection that the Uri adds, such as the row id. */
    public static class Target {
        final String table;
        final String where;
        final String[] args;

        public Target(String table) {
            this(table, null);
        }

        public Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    protected SQLiteDatabase mDb;

    /** The CREATE TABLE (and other) statements that set the database up. */
    protected abstract String[] schema();

    /** The table and rows that the Uri stands for. */
    protected abstract Target target(Uri uri);

    /**
     * Creates the provider and registers it for each authority, as the OS would.
     */
    public static <T extends StandInProvider> T register(Class<T> cls, String... authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities[0];
        T provider = Robolectric.buildContentProvider(cls).create(info).get();
        for (String authority : authorities) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    /**
     * The row id at the end of the Uri, or null when it ends in a name.
     */
    protected static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /**
     * The table alone, or only the row with the Uri's trailing id.
     */
    protected static Target row(Uri uri, String table) {
        String id = id(uri);
        return id == null ? new Target(table) : new Target(table, "_id=?", id);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        Cursor c = mDb.query(t.table, projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        long id = mDb.insert(t.table, "_id", values == null ? new ContentValues() : values);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int n = mDb.update(t.table, values, where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int n = mDb.delete(t.table, where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    /** Tells the observers of the Uri, as the OS's providers do. */
    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? t.where : "(" + t.where + ") AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (t.where == null || t.args.length == 0) {
            return selectionArgs;
        }
        if (selectionArgs == null) {
            return t.args;
        }
        String[] all = Arrays.copyOf(t.args, t.args.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, t.args.length, selectionArgs.length);
        return all;
    }
}
