/*
 * Decodes an in-memory request and runs it against the broker inherited from ProtocolAdapter. The
 * request is a Java serialization stream holding a command byte and then that command's arguments.
 * The reply is a fresh serialization stream holding the status byte 10 and any result object.
 * process picks a handler by command code, and each handler reads its arguments in exactly the
 * order the sender wrote them. The nested stream class lets argument objects whose classes the
 * default loader cannot find be resolved through the broker. No socket or thread is used: run is
 * empty and all work happens in the caller of process.
 */
package com.rentalin.ext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Properties;

class
LocalAdapter extends ProtocolAdapter 
{
    LocalAdapter(SnapletBroker broker)
	throws IOException
    {
	super(broker);
    }
    
    public
    void run()
    {
    }
	
    byte[]
    process(byte[] data)
	throws FrameworkException,IOException
    {
	// Constructing the stream reads and checks the serialization header, so data must begin with
	// one or construction throws before any command is read.
	ObjectInputStream in=
	    new _ObjectInputStream(this,new ByteArrayInputStream(data));
	byte[] result=null;

	// Reads one raw byte after the header; an empty body gives -1, which falls to the default case
	// as an invalid command.
	int cmd=in.read();
	switch(cmd) {
	case 100:
	    result=handleCreateSnaplet1(in);
	    break;
	case 101:
	    result=handleCreateSnaplet2(in);
	    break;
	case 102:
	    result=handleCreateSnaplet3(in);
	    break;
	case 103:
	    result=handleUnRegisterSnaplet(in);
	    break;
	case 104:
	    result=handleGetRegisteredSnaplets(in);
	    break;
	case 108:
	    result=handleEnableAutoStart(in);
	    break;
	case 105:	    
	    result=handleStartSnaplet(in);
	    break;
	case 106:
	    result=handleStopSnaplet(in);
	    break;
	case 107:
	    result=handleInvoke(in);
	    break;	
	case 109:
	    result=handleGetSnapletHelpURLString(in);
	    break;
	case 111:
	    result=handleGetFrameworkVersion(in);
	    break;
	default:
	    throw new FrameworkException("invalid command");
	}
	// Reached only when a handler returned; a FrameworkException or IOException from decoding or
	// from the broker propagates to the caller and no reply bytes are produced.
	in.close();
	return result;
    }
    
    private
    byte[] handleCreateSnaplet1(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	// Creating this stream writes a serialization header into baos, so every reply is that header,
	// then the status byte, then any result object.
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	String jar=in.readUTF();
	_delegate.createSnaplet(id,jar);

	// 10 is the only status written; any failure throws before this point instead of replying.
	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();
    }

    private
    byte[] handleCreateSnaplet2(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();

	Object[] args=null;
	try {
	    // The array is a single serialized object between the id and jar strings; a missing class
	    // or a value that is not an Object[] becomes an IOException.
	    args=(Object[])in.readObject();
	} catch(Exception e) {
	    throw new IOException("wrong class type, class not found");
	}

	String jar=in.readUTF();
	_delegate.createSnaplet(id,args,jar);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();
    }

    private
    byte[] handleCreateSnaplet3(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();

	Properties props=null;
	try {
	    // Same pattern, but the object must be a Properties; a serialized null passes the cast and
	    // reaches the broker as null.
	    props=(Properties)in.readObject();
	} catch(Exception e) {
	    throw new IOException("wrong class type, class not found");
	}

	String jar=in.readUTF();
	_delegate.createSnaplet(id,props,jar);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();
    }

    private
    byte[] handleUnRegisterSnaplet(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	_delegate.unRegisterSnaplet(id);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();	
    }

    private
    byte[] handleGetRegisteredSnaplets(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	String[] result=_delegate.getRegisteredSnaplets(id);

	out.write(10);
	// The array follows the status byte as one object, so a reader must readObject after reading
	// 10; a null array is written as a null reference.
	out.writeObject(result);
	
	out.flush();
	out.close();
	return baos.toByteArray();	
    }

    private
    byte[] handleEnableAutoStart(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	// readBoolean consumes one byte, so the sender must write the flag with writeBoolean directly
	// after the id.
	boolean auto=in.readBoolean();
	_delegate.enableAutoStart(id,auto);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();	
    }

    private
    byte[] handleStartSnaplet(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	_delegate.startSnaplet(id);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();	
    }
	
    private
    byte[] handleStopSnaplet(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);
	
	String id=in.readUTF();
	_delegate.stopSnaplet(id);

	out.write(10);
	out.flush();
	out.close();
	return baos.toByteArray();	
    }
	
    private
    byte[] handleInvoke(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();
	String method=in.readUTF();

	Object[] args=null;
	try {
	    args=(Object[])in.readObject();
	} catch(Exception e) {
	    throw new IOException("wrong class type or class not found:"+e.getMessage());
	}

	Object result=_delegate.invoke(id,method,args);

	out.write(10);
	// Whatever invoke returns, null included, is serialized after the status byte; a result that
	// is not Serializable makes writeObject throw and process fails.
	out.writeObject(result);

	out.flush();
	out.close();
	return baos.toByteArray();	
    }
	
    private
    byte[] handleGetSnapletHelpURLString(ObjectInputStream in)
	throws FrameworkException,IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	String id=in.readUTF();

	// the locale is not sent by the client
	String locale=null;

	String result=_delegate.getSnapletHelpURLString(id,locale);
	out.write(10);
	out.writeObject(result);

	out.flush();
	out.close();
	return baos.toByteArray();	
    }
    
    private
    byte[] handleGetFrameworkVersion(ObjectInputStream in)
	throws IOException
    {
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	ObjectOutputStream out=new ObjectOutputStream(baos);

	// Reads nothing more from in; the command byte alone selects this call.
	String result=_delegate.getFrameworkVersion();
	out.write(10);
	out.writeObject(result);

	out.flush();
	out.close();
	return baos.toByteArray();	
    }

    static class _ObjectInputStream 
	extends ObjectInputStream
    {
	/**
	 * Kept so the static nested class can reach the adapter's broker while resolving classes.
	 */
	private final LocalAdapter adapter;
	
	_ObjectInputStream(LocalAdapter adapter,InputStream in)
	    throws IOException,StreamCorruptedException
	{
	    super(in);
	    this.adapter=adapter;
	}

	protected 
	Class resolveClass(ObjectStreamClass desc)
	    throws IOException,ClassNotFoundException 
	{
	    try {
		return super.resolveClass(desc);
	    } catch(Exception Ignore) {
		// Any exception from default resolution triggers this fallback, and the class the broker
		// returns for the stream's class name is used in its place.
		return adapter._delegate.getClass(desc.getName());
	    }
	}
    }
}
