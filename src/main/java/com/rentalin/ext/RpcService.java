/*
 * Runs an XML-RPC web server on a given port and registers handler objects listed in a
 * comma-separated config file, each under its own name. The constructor reads the whole file
 * before creating the server, so an unreadable file fails before any port is bound. main always
 * uses the form restricted to local clients.
 */
package com.rentalin.ext;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

public 
class RpcService 
{
    private WebServer _ws;

    public 
    RpcService(boolean localOnly,int port,String configFile)
	throws Exception
    {
	ArrayList handlers=getHandlers(configFile);
	XmlRpc.setDriver("org.apache.xerces.parsers.SAXParser");

	_ws=new WebServer(port);
	registerHandlers(handlers);
	if(localOnly==true) {
	    _ws.setParanoid(true);
	    _ws.acceptClient("127.0.0.1");	
	}
    }

    public 
    RpcService(int port,String configFile)
	throws Exception
    {
	this(true,port,configFile);
    }

    public
    void addHandler(String name,Object o)
    {
	_ws.addHandler(name,o);
    }
    
    private
    void registerHandlers(ArrayList handlers)
    {
	for(int i=0,l=handlers.size();i<l;i++) {
	    HandlerInfo info=(HandlerInfo)handlers.get(i);
	    try {
		Class c=Class.forName(info.className);
		Object o=null;
		// Singleton classes need a public static no-argument getInstance, others a public
		// no-argument constructor; a failure only prints a message and the remaining entries are
		// still registered.
		if(info.isSingleton==true) {
		    Method m=c.getMethod("getInstance",null);
		    o=m.invoke(null,null);
		} else {
		    o=c.newInstance();
		}
		_ws.addHandler(info.name,o);
	    } catch(Exception e) {
	    	System.out.println("RPC Service:Can not register handler for "+info.name+" with class "+info.className);
	    }
	}
    }
    
    private
    ArrayList getHandlers(String file)
	throws IOException
    {
	FileInputStream fis=null;
	ArrayList handlers=new ArrayList();
	try {
	    fis=new FileInputStream(file);
	    BufferedReader br=new 
		BufferedReader(new InputStreamReader(fis));
	    String line;
	    while((line=br.readLine())!=null) {
		if(line.startsWith("#"))
		    continue;
		// A line name,className,flag such as ab,com.x.Handler,true gives p0 2 and p1 16 and a
		// singleton entry; a name under two characters or an empty class name skips the line, and
		// any flag but true, ignoring case, reads false.
		int p0=line.indexOf(',');
		if(p0<2)
		    continue;
		int p1=line.indexOf(',',p0+1);
		if(p1<p0+2)
		    continue;
		// handler, className, isSingleton
		handlers.add(new HandlerInfo(line.substring(0,p0),
					     line.substring(p0+1,p1),
					     Boolean.valueOf(line.substring(p1+1))
					     .booleanValue()));
	    }
	    return handlers;
	}
	finally {
	    try {
		// When the file could not be opened fis is null; the NullPointerException is swallowed so
		// the FileNotFoundException still reaches the caller.
		fis.close();
	    } catch(Exception e) {}
	}
    }
    
    private class HandlerInfo {
	String name,className;
	boolean isSingleton;

	HandlerInfo(String name,String className,boolean isSingleton) {
	    this.name=name;
	    this.className=className;
	    this.isSingleton=isSingleton;
	}
    }
    
    public 
    static
    void main(String[] args)
	throws Exception
    {
	String configFile=System.getProperty("com.rentalin.ext.rpc.conf","snaprpc.conf");
	int port=Integer.parseInt(System.getProperty("com.rentalin.ext.rpc.port","9080"));
	new RpcService(port,configFile);
    }
}
