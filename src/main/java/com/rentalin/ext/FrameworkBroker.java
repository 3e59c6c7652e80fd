/*
 * Declares the calls for managing snaplets by string id: create one from a jar with no arguments,
 * an argument array or properties, then unregister, start, stop, invoke a named method, list
 * registered snaplets, switch auto-start and fetch a help URL string for a locale. Every call may
 * throw IOException or FrameworkException, except the framework version query, which declares only
 * IOException.
 */
package com.rentalin.ext;

import java.io.IOException;
import java.util.Properties;

public
interface FrameworkBroker 
{
    public void createSnaplet(String id,String jar)
	throws IOException,FrameworkException;

    public void createSnaplet(String id,Object[] args, String jar)
	throws IOException,FrameworkException;

    public void createSnaplet(String id,Properties props, String jar)
	throws IOException,FrameworkException;
    
    public void unRegisterSnaplet(String id)
	throws IOException,FrameworkException;
    
    public void startSnaplet(String id)
	throws IOException,FrameworkException;
    
    public void stopSnaplet(String id)
	throws IOException,FrameworkException;
    
    public Object invoke(String id,String method,Object[] args)
	throws IOException,FrameworkException;
    
    public String[] getRegisteredSnaplets(String id)
	throws IOException,FrameworkException;

    public void enableAutoStart(String id,boolean auto)
	throws IOException,FrameworkException;
    
    public String getSnapletHelpURLString(String id,String locale)
	throws IOException,FrameworkException;
    
    public String getFrameworkVersion()
	throws IOException;
}
