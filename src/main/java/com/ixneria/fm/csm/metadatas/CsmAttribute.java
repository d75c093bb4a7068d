/*
 * Copies the key, query and null annotations of one DTO field into plain values, so mapping code
 * need not reflect on annotations again.
 */
package com.ixneria.fm.csm.metadatas;

import com.ixneria.fm.csm.annotations.CsmKeyMark;
import com.ixneria.fm.csm.annotations.CsmNullMark;
import com.ixneria.fm.csm.annotations.CsmQueryMark;

import java.lang.reflect.Field;

public class CsmAttribute {
	private final boolean keyMark;
	private final String sequence;
	private final boolean queryMark;
	private final boolean nullMark;
	private final String nullProperty;
	private final String nullValue;

	public CsmAttribute(Field field) {
		CsmKeyMark key = field.getAnnotation(CsmKeyMark.class);
		CsmNullMark nul = field.getAnnotation(CsmNullMark.class);
		keyMark = key != null;
		// Empty both when the field has no key mark and when the key mark names no sequence; in
		// either case no sequence is filled.
		sequence = keyMark ? key.sequence() : "";
		queryMark = field.isAnnotationPresent(CsmQueryMark.class);
		nullMark = nul != null;
		// Both stay null when there is no null mark.
		nullProperty = nullMark ? nul.property() : null;
		nullValue = nullMark ? nul.value() : null;
	}

	public boolean isKeyMark() {
		return keyMark;
	}

	public String getSequence() {
		return sequence;
	}

	public boolean isQueryMark() {
		return queryMark;
	}

	public boolean isNullMark() {
		return nullMark;
	}

	public String getNullProperty() {
		return nullProperty;
	}

	public String getNullValue() {
		return nullValue;
	}
}
