/*
 * Serves local clients on port 2005 over a plain socket protocol, answering queries about snaplet
 * info, images, help, paths and license keys, and forwarding packed snaplet calls to the broker.
 * run gives each loopback connection its own Connection thread, which waits for a start byte of 5
 * and then passes itself to invoked, which queues an Activator on the thread pool. The Activator
 * reads one request, writes the reply and calls release, or calls brokenPipe on any error. Either
 * call wakes the Connection, which then waits for the next start byte or closes the socket.
 */
package com.rentalin.ext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class 
ServletAdapter extends ProtocolAdapter 
{
    // thread pool variables
    private final static int MIN_THREAD=5;
    private final static int MAX_THREAD=20;

    private final static String KEY_FILE=".snaplet_keys";

    private static boolean _debug=Boolean.getBoolean("com.rentalin.ext.debug");
   
    private ServerSocket _ss;
    private ThreadRunner _runner;
    private File _key_file;
    /**
     * Looks up keys in the key file under the broker's sdb root, to set _licenseValid and to
     * answer validation requests.
     */
    private SnapletLicenseValidator _lvalid;

    ServletAdapter(SnapletBroker broker)
	throws IOException
    {
	super(broker);
	_runner=new ThreadRunner(MIN_THREAD,MAX_THREAD);
	// Binding here means a port already in use fails the constructor with IOException instead of
	// failing later in run.
	_ss=new ServerSocket(2005);
	_lvalid=new SnapletLicenseValidator(new File(_delegate._getSdbRoot(),KEY_FILE));
    }

    public
    void run()
    {
	System.out.println("SnapEx:ServletAdapter started on "+_ss.getLocalPort());
	while(true) {
	    Socket socket=null;
	    try {
		socket=_ss.accept();
		if(socket.getInetAddress().getHostAddress().equals("127.0.0.1")) {
		    // After 30 idle seconds the Connection's read throws InterruptedIOException, which it
		    // treats as a reason to keep waiting, not to close.
		    socket.setSoTimeout(30000);
		    new Connection(this,socket).start();
		    continue;
		}
		// only local clients are served
		try {
		    socket.close();
		} catch(Exception e) {}
	    } catch(Throwable t) {
		t.printStackTrace();
		// If accept itself failed, socket is still null; the resulting exception is swallowed by
		// the inner catch.
		try {
		    socket.close();
		} catch(Exception e) {}
	    }
	}
    }
    
    /**
     * Synchronized so submissions from the many Connection threads reach the runner one at a time.
     */
    private synchronized 
    void invoked(Connection conn)
	throws FrameworkException	
    {
	_runner.execute(new Activator(conn));
    }
    
    private class Activator implements Runnable 
    {
	Connection conn;
	Socket socket;

	Activator(Connection conn)
	{
	    this.conn=conn;
	    this.socket=this.conn.getSocket();
	}
	
	public
	void run()
	{
	    try {
		DataInputStream in=new DataInputStream(socket.getInputStream());
		DataOutputStream out=new DataOutputStream(socket.getOutputStream());
		// Request layout: a boolean; if true a bridge command byte follows at once, otherwise two
		// UTF strings and a second boolean choose between a bridge command and a snaplet packet.
		boolean enter=in.readBoolean();
		if(enter==true) {		
		    dispatchBridgeCommand(in,out);
		} else {
		    String user=in.readUTF();
		    String password=in.readUTF();
		    boolean bridge=in.readBoolean();
		    if(bridge==true) {		
			dispatchBridgeCommand(in,out);
		    } else {
			// snaplet call....
			int len=in.readInt();
			// The packet is length-prefixed both ways with an int count; a negative count throws
			// and, like any error here, ends in brokenPipe.
			byte[] data=new byte[len];
			in.readFully(data);
			byte[] result=_delegate._runSnapletPacket(data);
			out.writeInt(result.length);
			out.write(result);
		    }
		}
		out.flush();
		// Wakes the waiting Connection so it may read the next start byte; until then that thread
		// leaves the socket alone, so only this task reads from it.
		conn.release();
	    } catch(Throwable t) {
		t.printStackTrace();
		conn.brokenPipe();
	    }
	}
    }
	
    private
    void dispatchBridgeCommand(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	byte action=in.readByte();
	switch(action) {
	case 10:
	    handleGetSnapletInfos(in,out);
	    break;
	case 15:
	    handleGetSnapletImage(in,out);
	    break;
	case 0x07:
	    handleGetSnapletInfo(in,out);
	    break;
	case 25:
	    handleGetJarPath(in,out);
	    break;
	case 20:
	    handleGetProxyPath(in,out);
	    break;
	case 11:
	    handleGetSnapletPath(in,out);
	    break;
	case 35:
	    handleGetSnapletTitle(in,out);
	    break;
	case 40:
	    handleGetSnapletApplet(in,out);
	    break;
	case 30:
	    handleGetSnapletHelp(in,out);
	    break;
	case 45:
	    handleValidateLicense(in,out);
	    break;
	default:
	    // An unknown code throws, which the Activator turns into brokenPipe, so the connection is
	    // closed.
	    throw new IOException("Unkown bridge command");
	}
    }

    private
    void handleGetJarPath(DataInputStream in,DataOutputStream out)
	throws IOException
    {	
	out.writeUTF(_delegate._getJarPath());
    }

    private
    void handleGetProxyPath(DataInputStream in,DataOutputStream out)
	throws IOException
    {	
	out.writeUTF(_delegate._getProxyJarPath());
    }

    private
    void handleGetSnapletHelp(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	String locale=in.readUTF();
	byte[] data=_delegate._getSnapletHelpResource(id,0,locale);
	out.writeInt(data.length);
	out.write(data);
    }

    private
    void handleGetSnapletImage(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	byte[] data=_delegate._getSnapletImageData(id);
	out.writeInt(data.length);
	out.write(data);
    }

    private
    void handleGetSnapletInfo(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	SnapletInfoHolder info=_delegate._getSnapletInfoHolder(id);
	// Reset first, so a holder is marked valid only when it needs no license or a key for its _ID
	// exists.
	info._licenseValid=false;
	if(info._licenseNeeded==true) {
	    if(_lvalid.isKeyExists(info._ID)==true) 
		info._licenseValid=true;
	} else {
	    info._licenseValid=true;
	}
	// Each reply opens a new ObjectOutputStream with its own header, so the client needs a new
	// ObjectInputStream per reply; it is flushed, not closed, because closing would close the
	// socket.
	ObjectOutputStream oos=new ObjectOutputStream(out);
	oos.writeObject(info);
	oos.flush();
    }

    private
    void handleGetSnapletInfos(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	SnapletInfoHolder[] array=_delegate._getSnapletInfos();
	for(int i=0;i<array.length;i++) {
	    array[i]._licenseValid=false;
	    if(array[i]._licenseNeeded==true) {
		if(_lvalid.isKeyExists(array[i]._ID)==true) 
		    array[i]._licenseValid=true;
	    } else {
		array[i]._licenseValid=true;
	    }
	}
	ObjectOutputStream oos=new ObjectOutputStream(out);
	oos.writeObject(array);
	oos.flush();
    }

    private
    void handleGetSnapletPath(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	SnapletBroker._SnapletInfo 
	    info=_delegate._getSnapletInfo(id);
	// An unknown id leaves info null and sends an empty string, so the client always receives one
	// UTF string.
	String name=(info!=null)?info._jarName:"";
	out.writeUTF(name);			
    }

    private
    void handleGetSnapletTitle(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	SnapletBroker._SnapletInfo 
	    info=_delegate._getSnapletInfo(id);
	String name=(info!=null)?info._name:"";
	out.writeUTF(name);			
    }
    
    private
    void handleGetSnapletApplet(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	int id=in.readInt();
	SnapletBroker._SnapletInfo info=_delegate._getSnapletInfo(id);
	String name=(info!=null)?info._appletClassName:"";
	out.writeUTF(name);			
    }

    private
    void handleValidateLicense(DataInputStream in,DataOutputStream out)
	throws IOException
    {
	// Reads an int id and three strings in this fixed order, then replies with the validator's
	// boolean.
	int id=in.readInt();
	String ID=in.readUTF();
	String serial=in.readUTF();
	String key=in.readUTF();

	boolean valid=_lvalid.validate(id,ID,serial,key);
	out.writeBoolean(valid);
    }

    private static class Connection extends Thread
    {
	private Socket conn;
	/**
	 * broken ends the run loop; noted records that the Activator already finished, so a signal
	 * sent before the wait is not lost.
	 */
	private boolean broken,noted;
	private final ServletAdapter adapter;

	Connection(ServletAdapter adapter,Socket conn)
	{
	    this.adapter=adapter;
	    this.conn=conn;
	    broken=false;
	    noted=false;
	}

	Socket getSocket() { return conn;}
	
	synchronized 
	void brokenPipe()
	{
	    if(_debug==true)
		System.out.println("ServletAdapter:Connection:"+
				   getName()+" broken pipe");
	    broken=true;
	    noted=true;
	    notify();
	}

	synchronized
	void release()
	{
	    if(_debug==true)
		System.out.println("ServletAdapter:Connection:"+
				   getName()+" released");
	    noted=true;
	    notify();
	}

	public
	void run() 
	{
	    if(_debug==true)
		System.out.println("ServletAdapter:Connection:"+getName()+" up");
	    try {
		while(broken==false) {
		    if(_debug==true)
			System.out.println("ServletAdapter:Connection:"+getName()+" waiting");
		    try {
			// A closed peer makes read return -1, which as a byte is not 5, so the loop breaks and
			// the socket is closed.
			byte status=(byte)conn.getInputStream().read();
			if(_debug==true)
			    System.out.println("ServletAdapter:Connection:"+getName()+" accept job");
			if(status!=5) {
			    System.out.println("ServletAdapter:Wrong start state");
			    break;
			}
		    } catch(InterruptedIOException e) {
			continue;
		    }

		    adapter.invoked(this);
		    if(_debug==true)
			System.out.println("ServletAdapter:Connection:"+getName()+" wait to be notified");
		    // Checking noted under the lock handles an Activator that finished before this point;
		    // clearing it makes the next request wait for a new signal.
		    synchronized(this) {
			if(noted==false) {
			    try {
				wait();
			    } catch(InterruptedException e) {}
			}
			noted=false;			
		    }
		    if(_debug==true)
			System.out.println("ServletAdapter:Connection:"+getName()+" notified");
		}
	    } catch(Exception e) {
		e.printStackTrace();
	    }	  
	    try {
		conn.close();
	    } catch(Exception e) {};
	    if(_debug==true)
		System.out.println("ServletAdapter:Connection:"+getName()+" down");
	}
    }
}
