/*
 * Builds a SQL "create table" statement from a table name and an ordered list of Column objects.
 * Each column contributes its own definition through Column.getCreateString, and the definitions
 * are joined with ", " inside parentheses.
 */
package com.calnenex.osdk.db;

import java.util.ArrayList;
import java.util.List;

public class Table {

	public static final String ECGRecord = "ecgRecord";//心电结果数据表

	public static final String ECGRecordItem = "ecgRecordItem";//心电详情数据表

	private String name;

	private List<Column> columnList = new ArrayList<Column>();

	private String COLUMN_DEFINITION_SEPERATOR = ", ";

	public Table(String name) {
		this.name = name;
	}

	/**
	 * For columns rendering as "A" and "B", the result is "create table ecgRecord( A, B )". With
	 * no columns the result is just "create table ecgRecord", with no parentheses.
	 */
	public String getCreateString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("create table ");
		stringBuilder.append(name);

		if (columnList.size() > 0) {
			stringBuilder.append("( ");
			for (Column column : columnList) {
				stringBuilder.append(column.getCreateString());
				stringBuilder.append(COLUMN_DEFINITION_SEPERATOR);
			}
			// The loop adds a separator after every column, including the last one, so the
			// trailing ", " is cut off before the closing parenthesis is added.
			stringBuilder = new StringBuilder(removeEnd(
					stringBuilder.toString(), COLUMN_DEFINITION_SEPERATOR));
			stringBuilder.append(" )");
		}
		return stringBuilder.toString();
	}

	/**
	 * Removes the suffix once, and only if it is present: ("a, b, ", ", ") gives "a, b", while a
	 * string without that ending comes back unchanged.
	 */
	public static String removeEnd(String str, String remove) {
		if (str.endsWith(remove)) {
			return str.substring(0, str.length() - remove.length());
		} else {
			return str;
		}
	}

	public Table addColumn(Column column) {
		columnList.add(column);
		// Returning this lets callers chain addColumn calls.
		return this;
	}

	public String getName() {
		return name;
	}
}
