package com.ixneria.fm.core.models;

import java.io.Serializable;

/**
 * Interface base de la que estan basados todos los entes del negocio
 */
public interface IFmBasicModel extends Serializable {
 
}
