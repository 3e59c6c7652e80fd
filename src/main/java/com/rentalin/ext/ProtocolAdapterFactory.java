package com.rentalin.ext;

import java.lang.reflect.Constructor;

class
ProtocolAdapterFactory
{
    // cached SnapletBroker class, looked up on first use
    static Class snapletBrokerClass;
    
    static ProtocolAdapter
    createAdapter(String adapter,SnapletBroker broker)
    {
	try {
	    StringBuffer sb=new StringBuffer();
	    sb.append("com.rentalin.ext.").append(Character.toUpperCase(adapter.charAt(0)));
	    sb.append(adapter.substring(1).toLowerCase()).append("Adapter");
	    String className=sb.toString();	
	    Class klass=Class.forName(className);
	    Constructor cons=klass.getDeclaredConstructor(
		snapletBrokerClass==null?
		(snapletBrokerClass=classForName("com.rentalin.ext.SnapletBroker")):
		    snapletBrokerClass);
	    return (ProtocolAdapter)cons.newInstance(broker);
	} catch(Exception e) {
	    System.out.println("SnapEx:ProtocolAdapterFactory unable to create adpater");
	    e.printStackTrace();
	    return null;
	}
    }    

    static 
    ProtocolAdapter getLocalAdapter(SnapletBroker broker)
    {
	try {
	    return new LocalAdapter(broker);
	} catch(Exception e) {
	    return null;
	}
    }
    
    static Class classForName(String className)
    {
	Class klass=null;	
	try {
	    klass=Class.forName(className);
	    return klass;
	} catch(ClassNotFoundException cnf) {
	    throw new NoClassDefFoundError(cnf.getMessage());
	}
    }	
}
