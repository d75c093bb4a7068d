/*
 * Builds a CsmClassMap by pairing same-named JavaBean properties of an entity class and a DTO
 * class; call map, then init, then toClassMap. Marks are read only from DTO fields.
 */
package com.ixneria.fm.csm.metadatas;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import javolution.util.FastSet;

public class CsmClassMapBuilder {
	private final Class<?> entity;
	private final Class<?> dto;
	private final FastSet<CsmFieldMap> fieldMaps = new FastSet<CsmFieldMap>();

	private CsmClassMapBuilder(Class<?> entity, Class<?> dto) {
		this.entity = entity;
		this.dto = dto;
	}

	public static CsmClassMapBuilder map(Class<?> entity, Class<?> dto) {
		return new CsmClassMapBuilder(entity, dto);
	}

	public CsmClassMapBuilder init() throws IntrospectionException {
		// Stopping at Object leaves out the class property that every bean has.
		PropertyDescriptor[] sources = Introspector.getBeanInfo(entity, Object.class).getPropertyDescriptors();
		for (PropertyDescriptor destination : Introspector.getBeanInfo(dto, Object.class).getPropertyDescriptors()) {
			// Nested scan in which each name shared by both classes adds one map, and each side is
			// typed by its own property.
			for (PropertyDescriptor source : sources) {
				if (source.getName().equals(destination.getName())) {
					fieldMaps.add(new CsmFieldMap(new CsmProperty(source.getName(), source.getPropertyType()),
							new CsmProperty(destination.getName(), destination.getPropertyType()),
							getAttribute(destination.getName())));
				}
			}
		}
		return this;
	}

	public CsmClassMap toClassMap() {
		return new CsmClassMap(entity, dto, fieldMaps);
	}

	private CsmAttribute getAttribute(String name) {
		for (Class<?> cls = dto; cls != null; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					CsmAttribute attribute = new CsmAttribute(field);
					// The nearest declared field with the property's name decides; unmarked fields
					// and getter-only properties yield no attribute.
					return attribute.isKeyMark() || attribute.isQueryMark() || attribute.isNullMark() ? attribute : null;
				}
			}
		}
		return null;
	}
}
