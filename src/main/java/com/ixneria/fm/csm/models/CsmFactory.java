/*
 * Registry of class maps keyed by DTO class, plus a two-way entity/DTO class lookup and the
 * mappers built from the maps. Register every map, then call generatedCode before asking for a
 * mapper.
 */
package com.ixneria.fm.csm.models;

import com.ixneria.fm.csm.generators.CsmGeneratedMapperBase;
import com.ixneria.fm.csm.metadatas.CsmClassMap;
import com.ixneria.fm.csm.metadatas.CsmFieldMap;

import javolution.util.FastMap;
import javolution.util.FastSet;

public class CsmFactory {
	private final FastMap<Class<?>, CsmClassMap> classMaps = new FastMap<Class<?>, CsmClassMap>();
	private final FastMap<Class<?>, Class<?>> classes = new FastMap<Class<?>, Class<?>>();
	private final FastMap<Class<?>, CsmGeneratedMapperBase> mappers = new FastMap<Class<?>, CsmGeneratedMapperBase>();

	public static CsmFactory init() {
		return new CsmFactory();
	}

	public void registerClassMap(CsmClassMap classMap) {
		classMaps.put(classMap.getDto(), classMap);
		// Both directions are stored, so getClass works from either side of the pair.
		classes.put(classMap.getDto(), classMap.getEntity());
		classes.put(classMap.getEntity(), classMap.getDto());
	}

	/**
	 * Builds a fresh mapper for each registered map; maps registered afterwards get no mapper
	 * until this runs again.
	 */
	public void generatedCode() {
		for (CsmClassMap classMap : classMaps.values())
			mappers.put(classMap.getDto(), new CsmGeneratedMapperBase(classMap));
	}

	public FastSet<CsmFieldMap> getFieldMaps(Class<?> dto) {
		CsmClassMap classMap = classMaps.get(dto);
		return classMap == null ? null : classMap.getFieldMaps();
	}

	public Class<?> getClass(Class<?> clazz) {
		return classes.get(clazz);
	}

	public CsmGeneratedMapperBase getMapperGenerated(Class<?> entity, Class<?> dto) {
		return mappers.get(dto);
	}
}
