/*
 * Selects mapping depth: QUERY copies only query-marked fields, while ALL copies every paired
 * field.
 */
package com.ixneria.fm.core.enumerations;

public enum EFmContentType {
	QUERY, ALL
}
