/*
 * Groups the column labels of JDBC metadata result sets as enum constants, so callers pass a
 * constant's name() to ResultSet getters instead of string literals; each enum covers one kind of
 * metadata row, such as tables, columns, keys or indexes.
 */
package com.raltaro.jdbc;

public class DriverConst {
    public static enum DB_COLUMN {
        COLUMN_NAME,
        DATA_TYPE,
        TYPE_NAME,
        ORDINAL_POSITION,
        COLUMN_DEF,
        REMARKS,
        IS_NULLABLE;
    }

    public static enum DB_FK_COLUMN {
        FKTABLE_CAT,
        FKTABLE_SCHEM,
        FKTABLE_NAME,
        FKCOLUMN_NAME,
        FK_NAME,
        PKTABLE_CAT,
        PKTABLE_SCHEM,
        PKTABLE_NAME,
        PKCOLUMN_NAME,
        PK_NAME;
    }

    public static enum DB_INDEX_COLUMN {
        INDEX_NAME,
        TYPE,
        ASC_OR_DESC,
        FILTER_CONDITION;
    }

    /**
     * TABLE_SCHEM is also read from table and column rows.
     */
    public static enum DB_OBJECT_NAME {
        TABLE_CATALOG,
        TABLE_CAT,
        TABLE_SCHEM;
    }

    public static enum DB_PK_COLUMN {
        KEY_SEQ,
        PK_NAME;
    }

    public static enum DB_TABLE {
        TABLE_NAME,
        TABLE_TYPE,
        REMARKS;
    }
}
