/*
 * Builds protocol adapters around a broker, either by turning a short name into a class in this
 * package and calling its SnapletBroker constructor reflectively, or by constructing LocalAdapter
 * directly; both paths return null on failure.
 */
package com.rentalin.ext;

import java.lang.reflect.Constructor;

class
ProtocolAdapterFactory
{
    static ProtocolAdapter
    createAdapter(String adapter,SnapletBroker broker)
    {
	try {
	    StringBuffer sb=new StringBuffer();
	    // For example "servlet" or "SERVLET" becomes com.rentalin.ext.ServletAdapter; an empty
	    // name makes charAt throw, which the catch turns into null.
	    sb.append("com.rentalin.ext.").append(Character.toUpperCase(adapter.charAt(0)));
	    sb.append(adapter.substring(1).toLowerCase()).append("Adapter");
	    String className=sb.toString();	
	    Class klass=Class.forName(className);
	    Constructor cons=klass.getDeclaredConstructor(SnapletBroker.class);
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
}
