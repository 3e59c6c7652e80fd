/*
 * Checked exception that carries only a message, for snaplet framework calls.
 */
package com.rentalin.ext;

public
class FrameworkException extends Exception 
{
    public
    FrameworkException(String message)
    {
	super(message);
    }
}
