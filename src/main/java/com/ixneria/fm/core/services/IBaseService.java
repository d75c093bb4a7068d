/*
 * Supplies the next number of a named sequence, used to fill empty DTO keys.
 */
package com.ixneria.fm.core.services;

public interface IBaseService {
	long getSequence(String name);
}
