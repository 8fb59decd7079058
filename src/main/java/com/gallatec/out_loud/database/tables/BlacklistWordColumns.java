package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `blacklistword` table, in the order onCreate declares them.
 */
public class BlacklistWordColumns {
    public static final String[] PROJECTION = { "_id", "word", "whole_word_only", "all_profiles", "profiles", "regex" };
}
