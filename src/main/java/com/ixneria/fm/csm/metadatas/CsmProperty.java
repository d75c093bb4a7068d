/*
 * Property name passed to bean-utils calls, plus its declared type, which is used to derive the
 * key's default value.
 */
package com.ixneria.fm.csm.metadatas;

public class CsmProperty {
	private final String expression;
	private final Class<?> type;

	public CsmProperty(String expression, Class<?> type) {
		this.expression = expression;
		this.type = type;
	}

	public String getExpression() {
		return expression;
	}

	public Class<?> getType() {
		return type;
	}
}
