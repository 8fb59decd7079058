package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `profile` table, in the order onCreate declares them.
 */
public class ProfileProjection {
    public static final String[] PROJECTION = { "_id", "name", "is_default" };
}
