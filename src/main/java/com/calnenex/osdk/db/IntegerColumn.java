/*
 * Adds one flag to the generic column that appends SQLite's autoincrement keyword to the
 * definition Column builds.
 */
package com.calnenex.osdk.db;

/**
 * INTEGER 列，可设为自增（"integer primary key autoincrement"）
 */
public class IntegerColumn extends Column {

    private boolean autoIncrement = false;

    public IntegerColumn(String name) {
        super(name, Type.INTEGER);
    }

    public IntegerColumn setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
        // Returns this, so the call can be chained right after the constructor.
        return this;
    }

    /**
     * SQLite 只接受 primary key 之后的 autoincrement，所以追加在末尾。
     */
    @Override
    public String getCreateString() {
        String createString = super.getCreateString();
        if (autoIncrement) {
            createString += " autoincrement";
        }
        return createString;
    }
}
