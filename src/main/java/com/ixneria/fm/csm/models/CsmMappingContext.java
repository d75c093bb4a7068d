/*
 * Per-conversion cache from each entity to its DTO; identity keys mean two equal but distinct
 * entities still get separate DTOs.
 */
package com.ixneria.fm.csm.models;

import java.util.IdentityHashMap;
import java.util.Map;

public class CsmMappingContext {
	private final Map<Object, Object> mappedObjects = new IdentityHashMap<Object, Object>();

	public Object getMappedObject(Object entity) {
		return mappedObjects.get(entity);
	}

	public void cacheMappedObject(Object entity, Object dto) {
		mappedObjects.put(entity, dto);
	}
}
