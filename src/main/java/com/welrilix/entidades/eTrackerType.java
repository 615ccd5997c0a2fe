/*
 * Three plain constants with no stored code. Their ordinal() follows declaration order, from 0 to
 * 2.
 */
package com.welrilix.entidades;

public enum eTrackerType {
    APP_TRACKER,

	GLOBAL_TRACKER,

	ECOMMERCE_TRACKER,

}
