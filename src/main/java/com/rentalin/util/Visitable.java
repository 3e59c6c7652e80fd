/*
 * Lets an object hand itself to a Visitor through accept and return that visitor's result.
 */
package com.rentalin.util;

public interface Visitable {
	public Object accept( Visitor v ) throws Exception;
}
