package com.motorola.android.motophoneportal.stubs;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's legacy contacts provider, authority "contacts" (stubs/: not the
 * product). People, their phones, contact methods, organisations and photos, the groups (the
 * system groups named as the phone names them, "System Group: My Contacts" being the one that new
 * people join) and the group memberships. As on the
 * phone, people are read with their primary phone joined in and a display name, every person
 * has a photo row, and deleting a person deletes what belongs to it.
 */
public class StandInContacts extends StandInProvider {

    /** Set while a query runs, so that people and phones are read through their joined views. */
    private final ThreadLocal<Boolean> mReading = new ThreadLocal<>();

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, send_to_voicemail INTEGER DEFAULT 0,"
                    + " custom_ringtone TEXT, times_contacted INTEGER NOT NULL DEFAULT 0,"
                    + " last_time_contacted INTEGER, phonetic_name TEXT)",
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                    + " type INTEGER, number TEXT, number_key TEXT, label TEXT,"
                    + " isprimary INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                    + " kind INTEGER, data TEXT, aux_data TEXT, type INTEGER, label TEXT,"
                    + " isprimary INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                    + " company TEXT, title TEXT, type INTEGER, label TEXT,"
                    + " isprimary INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, data BLOB)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT,"
                    + " system_id TEXT, should_sync INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
                    + " group_id INTEGER)",
            // The primary phone is the one marked primary, else the first one stored.
            "CREATE VIEW people_view AS SELECT p.*, ph.type AS type, ph.number AS number,"
                    + " ph.number_key AS number_key, ph.label AS label, ph._id AS primary_phone,"
                    + " COALESCE(NULLIF(p.name, ''), ph.number, (SELECT data FROM contact_methods"
                    + " WHERE person = p._id AND kind = 1 ORDER BY isprimary DESC, _id LIMIT 1))"
                    + " AS display_name FROM people p LEFT JOIN phones ph ON ph._id = (SELECT _id"
                    + " FROM phones WHERE person = p._id ORDER BY isprimary DESC, _id LIMIT 1)",
            // Phones are read with their person's name, as the legacy API joins them.
            "CREATE VIEW phones_view AS SELECT ph.*, p.name AS name,"
                    + " COALESCE(NULLIF(p.name, ''), ph.number) AS display_name"
                    + " FROM phones ph LEFT JOIN people p ON p._id = ph.person",
            "CREATE TRIGGER person_photo AFTER INSERT ON people BEGIN"
                    + " INSERT INTO photos (person) VALUES (NEW._id); END",
            "CREATE TRIGGER person_deleted AFTER DELETE ON people BEGIN"
                    + " DELETE FROM phones WHERE person = OLD._id;"
                    + " DELETE FROM contact_methods WHERE person = OLD._id;"
                    + " DELETE FROM organizations WHERE person = OLD._id;"
                    + " DELETE FROM photos WHERE person = OLD._id;"
                    + " DELETE FROM groupmembership WHERE person = OLD._id; END",
            "INSERT INTO groups (name, system_id) VALUES ('System Group: My Contacts', 'Contacts'),"
                    + " ('System Group: Friends', 'Friends'), ('System Group: Family', 'Family'),"
                    + " ('System Group: Coworkers', 'Coworkers')",
        };
    }

    @Override
    protected Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = path.isEmpty() ? "" : path.get(0);
        if (table.equals("people")) {
            if (path.size() == 3 && path.get(2).equals("photo")) {
                return new Target("photos", "person=?", path.get(1));
            }
            if (Boolean.TRUE.equals(mReading.get())) {
                table = "people_view";
            }
        }
        if (table.equals("phones") && Boolean.TRUE.equals(mReading.get())) {
            table = "phones_view";
        }
        return row(uri, table);
    }

    /** Tells the people's observers too, as their lists show phones, addresses and photos. */
    @Override
    protected void changed(Uri uri) {
        super.changed(uri);
        if (!uri.getPathSegments().get(0).startsWith("group")) {
            super.changed(Uri.parse("content://contacts/people"));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mReading.set(true);
        try {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            mReading.set(false);
        }
    }
}
