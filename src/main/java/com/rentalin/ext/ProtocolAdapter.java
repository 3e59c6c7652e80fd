/*
 * Base for adapters that forward to a shared SnapletBroker; subclasses supply run, and process
 * returns null unless overridden.
 */
package com.rentalin.ext;

import java.io.IOException;

abstract
class ProtocolAdapter implements Runnable 
{
    SnapletBroker _delegate;

    ProtocolAdapter(SnapletBroker broker)
	throws IOException
    {
	_delegate=broker;
    }
    
    public abstract void run();
	
    byte[]
    process(byte[] data)
	throws FrameworkException,IOException
    {
	return null;
    }
}
