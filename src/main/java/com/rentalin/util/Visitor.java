package com.rentalin.util;

import java.lang.reflect.Method;

/**
 * Dispatches visit to the subclass's public method named "visit" followed by the simple class
 * name of the visited object, e.g. visitLinuxServerState(Object), and returns its result.
 */
public abstract class Visitor {
	public Object visit( Object o ) throws Exception {
		Method m = getClass().getMethod( "visit" + o.getClass().getSimpleName(), Object.class );
		return m.invoke( this, o );
	}
}
