package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `substitution` table, in the order onCreate declares them.
 */
public class SubstitutionColumns {
    public static final String[] PROJECTION = { "_id", "text", "substitution", "whole_word_only", "all_profiles", "profiles", "regex" };
}
