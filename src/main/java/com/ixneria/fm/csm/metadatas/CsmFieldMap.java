/*
 * One entity-to-DTO property pair; the attribute is null unless the DTO field carries a key, query
 * or null mark, so callers check it before use.
 */
package com.ixneria.fm.csm.metadatas;

public class CsmFieldMap {
	private final CsmProperty source;
	private final CsmProperty destination;
	private final CsmAttribute attribute;

	public CsmFieldMap(CsmProperty source, CsmProperty destination, CsmAttribute attribute) {
		this.source = source;
		this.destination = destination;
		this.attribute = attribute;
	}

	public CsmProperty getSource() {
		return source;
	}

	public CsmProperty getDestination() {
		return destination;
	}

	public CsmAttribute getAttribute() {
		return attribute;
	}
}
