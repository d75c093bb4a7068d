/*
 * Does the per-pair work for one CsmClassMap. It copies query-marked properties from the entity to
 * the DTO, and it reads, resets or fills the DTO key from a sequence. The constructor finds the
 * key field once, and the key methods share it. Every reflective failure is logged and swallowed,
 * so callers get a partly filled DTO or a null rather than an exception.
 */
package com.ixneria.fm.csm.generators;

import com.ixneria.fm.core.dtos.FmDto;
import com.ixneria.fm.core.enumerations.EFmContentType;
import com.ixneria.fm.core.models.FmModel;
import com.ixneria.fm.core.persistences.FmEntity;
import com.ixneria.fm.core.services.IBaseService;
import com.ixneria.fm.csm.metadatas.CsmClassMap;
import com.ixneria.fm.csm.metadatas.CsmFieldMap;
import com.ixneria.fm.csm.models.CsmMappingContext;

import java.lang.reflect.Array;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class CsmGeneratedMapperBase {
	private static final Logger LOG = Logger.getLogger(CsmGeneratedMapperBase.class);
	private final CsmClassMap classMap;
	/**
	 * Holds the last key-marked field map found; it is null when the pair has none, which makes
	 * every key method a no-op or return null.
	 */
	private CsmFieldMap key;

	public CsmGeneratedMapperBase(CsmClassMap classMap) {
		this.classMap = classMap;
		for (CsmFieldMap field : classMap.getFieldMaps()) {
			if (field.getAttribute() != null && field.getAttribute().isKeyMark())
				key = field;
		}
	}

	public void mapEntity2DtoQuery(FmEntity entity, FmDto dto, CsmMappingContext mappingContext) {
		// Registered before the fields are copied so that a nested conversion sharing this context
		// can reuse this DTO, as with an entity that refers to itself.
		if (mappingContext != null)
			mappingContext.cacheMappedObject(entity, dto);
		try {
			for (CsmFieldMap field : classMap.getFieldMaps()) {
				if (field.getAttribute() != null && field.getAttribute().isQueryMark()) {
					Object value = PropertyUtils.getProperty(entity, field.getSource().getExpression());
					if (value instanceof FmEntity)
						value = FmModel.getDto((FmEntity) value, mappingContext, EFmContentType.QUERY);
					PropertyUtils.setProperty(dto, field.getDestination().getExpression(), value);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public Object getKeyValue(FmDto dto) {
		try {
			return key == null ? null : PropertyUtils.getProperty(dto, key.getDestination().getExpression());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	public void getSequenceValue(FmDto dto, IBaseService service) {
		// Fills the key only while it still equals its type's default, for example null for a Long
		// key.
		if (key == null || key.getAttribute().getSequence().isEmpty()
				|| !Objects.equals(getKeyValue(dto), getDefaultValue()))
			return;
		try {
			BeanUtils.setProperty(dto, key.getDestination().getExpression(), service.getSequence(key.getAttribute().getSequence()));
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void setDefaultSequenceValue(FmDto dto) {
		if (key == null)
			return;
		try {
			PropertyUtils.setProperty(dto, key.getDestination().getExpression(), getDefaultValue());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private Object getDefaultValue() {
		return Array.get(Array.newInstance(key.getDestination().getType(), 1), 0);
	}
}
