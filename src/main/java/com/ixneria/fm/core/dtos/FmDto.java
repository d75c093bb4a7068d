/*
 * Abstract base that every DTO passed to the mapper methods extends.
 */
package com.ixneria.fm.core.dtos;

import com.ixneria.fm.core.models.IFmBasicModel;

public abstract class FmDto implements IFmBasicModel {
}
