/*
 * Abstract base for the persistence side; the mapper reads properties from it.
 */
package com.ixneria.fm.core.persistences;

import com.ixneria.fm.core.models.IFmBasicModel;

public abstract class FmEntity implements IFmBasicModel {
}
