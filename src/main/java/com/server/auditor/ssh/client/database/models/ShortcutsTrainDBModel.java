/*
 * Holds one row of shortcut data: an id, four shortcut strings and a fractional order. It is built
 * from a database cursor, a KeyGroup or a string array, and turned back into ContentValues for
 * writing. Every public constructor passes through the private one, which packs the four strings
 * into a four-slot array.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.storage.DatabaseModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;

public class ShortcutsTrainDBModel implements DatabaseModel {
    private long mId = 0;
    private String[] mShortcuts;
    private double mOrder;

    private ShortcutsTrainDBModel(long id, String shortcut1, String shortcut2, String shortcut3,
                                  String shortcut4, double order) {
        mId = id;
        mShortcuts = new String[]{shortcut1, shortcut2, shortcut3, shortcut4};
        mOrder = order;
    }

    public ShortcutsTrainDBModel(Cursor cursor) {
        // Columns are found by name, so their position in the query does not matter.
        this(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("shortcut_1")),
                cursor.getString(cursor.getColumnIndex("shortcut_2")),
                cursor.getString(cursor.getColumnIndex("shortcut_3")),
                cursor.getString(cursor.getColumnIndex("shortcut_4")),
                cursor.getDouble(cursor.getColumnIndex("shortcut_order")));
    }

    public ShortcutsTrainDBModel(KeyGroup keyGroup) {
        this(keyGroup.getId(), keyGroup.getShortcuts()[0], keyGroup.getShortcuts()[1], keyGroup.getShortcuts()[2], keyGroup.getShortcuts()[3],
                keyGroup.getOrder());
    }

    public ShortcutsTrainDBModel(String[] strings, double order) {
        // The id is 0, the same as the field's default, and only indices 0 to 3 are read.
        this(0, strings[0], strings[1], strings[2], strings[3], order);
    }

    public long getId() {
        return mId;
    }

    public double getOrder() {
        return mOrder;
    }

    public String[] getShortcuts() {
        return mShortcuts;
    }

    /**
     * The array is kept as given, and toContentValues needs at least four entries in it.
     */
    public void setShortcuts(String[] shortcuts) {
        mShortcuts = shortcuts;
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not put, so the values hold only the shortcuts and the order.
        ContentValues cv = new ContentValues();

        cv.put("shortcut_1", mShortcuts[0]);
        cv.put("shortcut_2", mShortcuts[1]);
        cv.put("shortcut_3", mShortcuts[2]);
        cv.put("shortcut_4", mShortcuts[3]);
        cv.put("shortcut_order", mOrder);

        return cv;
    }
}
