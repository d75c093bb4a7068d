/*
 * Holds an entity class, its DTO class and the property maps between them; the set is the
 * builder's own instance, not a copy.
 */
package com.ixneria.fm.csm.metadatas;

import javolution.util.FastSet;

public class CsmClassMap {
	private final Class<?> entity;
	private final Class<?> dto;
	private final FastSet<CsmFieldMap> fieldMaps;

	public CsmClassMap(Class<?> entity, Class<?> dto, FastSet<CsmFieldMap> fieldMaps) {
		this.entity = entity;
		this.dto = dto;
		this.fieldMaps = fieldMaps;
	}

	public Class<?> getEntity() {
		return entity;
	}

	public Class<?> getDto() {
		return dto;
	}

	public FastSet<CsmFieldMap> getFieldMaps() {
		return fieldMaps;
	}
}
