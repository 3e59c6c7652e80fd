/*
 * Finds snaplet jars in the sdb root by their manifests, gives each one its own class loader, and
 * builds, starts, stops and calls the snaplets registered under string ids. Every change to the
 * registrations rewrites the whole serialized id map in the sdb root. A newly built broker reads
 * that map back and starts the snaplets marked autostart. Protocol adapters reach the broker
 * through the underscore methods. scan() is rerun by most lookups, so jars copied in later show up
 * without a restart.
 */
package com.rentalin.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Loads the snaplet jars of the sdb root, each with its own class loader, and creates, starts,
 * stops and invokes the snaplets registered under string ids. The registrations are kept in the
 * sdb root as one serialized map, so a framework started again sees them and runs those marked
 * autostart.
 */
public
class SnapletBroker implements FrameworkBroker
{
    private final static String VERSION="1.0";
    /**
     * Read only by the constructor and fully rewritten by saveRegistry after each registration
     * change.
     */
    private final static String REGISTRY_FILE=".snaplet_registry";

    private File _sdbRoot;
    // jar name -> _SnapletInfo, for every installed snaplet jar
    private TreeMap _jars=new TreeMap();
    // snaplet id -> _Registration
    private HashMap _registry=new HashMap();
    /**
     * Must exist before the registry is read, because the object stream that reads the map is
     * built on it.
     */
    private LocalAdapter _local;

    /**
     * Without a registry file the map stays empty and nothing starts. Autostart runs in sorted id
     * order, because the ids are copied into a TreeSet.
     */
    SnapletBroker(File sdbRoot)
	throws IOException,FrameworkException
    {
	_sdbRoot=sdbRoot;
	_local=(LocalAdapter)ProtocolAdapterFactory.getLocalAdapter(this);
	File file=new File(_sdbRoot,REGISTRY_FILE);
	if(file.exists()) {
	    ObjectInputStream in=
		new LocalAdapter._ObjectInputStream(_local,new FileInputStream(file));
	    try {
		_registry=(HashMap)in.readObject();
	    } catch(ClassNotFoundException e) {
		// A class that can't be resolved while reading becomes an IOException, so the constructor
		// declares no extra exception.
		throw new IOException("can not read "+file+": "+e.getMessage());
	    } finally {
		in.close();
	    }
	}
	Iterator it=new TreeSet(_registry.keySet()).iterator();
	while(it.hasNext()) {
	    String id=(String)it.next();
	    if(((_Registration)_registry.get(id))._auto==true)
		startSnaplet(id);
	}
    }

    /**
     * One per snaplet jar, filled from the jar's main manifest attributes.
     */
    static class _SnapletInfo
    {
	int _ID;
	String _jarName,_name,_appletClassName;
	File _file;
	Attributes _attrs;
	/**
	 * Its parent is the broker's own loader, so classes such as Snaplet resolve to the same types
	 * for the broker and the snaplet.
	 */
	ClassLoader _loader;
    }

    /**
     * Serialized inside the registry map, so the snaplet instance's non-transient fields are saved
     * and restored with it.
     */
    private static class _Registration implements Serializable
    {
	String _jar;
	boolean _auto;
	Snaplet _snaplet;
    }

    /**
     * Needs a public no-argument constructor in the snaplet class.
     */
    public synchronized
    void createSnaplet(String id,String jar)
	throws IOException,FrameworkException
    {
	register(id,jar,new Object[0]);
    }

    public synchronized
    void createSnaplet(String id,Object[] args,String jar)
	throws IOException,FrameworkException
    {
	register(id,jar,args);
    }

    /**
     * Matches a one-parameter constructor that accepts the Properties object.
     */
    public synchronized
    void createSnaplet(String id,Properties props,String jar)
	throws IOException,FrameworkException
    {
	register(id,jar,new Object[] {props});
    }

    /**
     * A running snaplet is stopped before its entry is dropped, and only then is the registry
     * saved.
     */
    public synchronized
    void unRegisterSnaplet(String id)
	throws IOException,FrameworkException
    {
	Snaplet snaplet=registration(id)._snaplet;
	if(snaplet.isRunning()==true)
	    snaplet.stop();
	_registry.remove(id);
	saveRegistry();
    }

    public synchronized
    void startSnaplet(String id)
	throws IOException,FrameworkException
    {
	// Each call runs the snaplet on a new thread named after the id and returns without waiting
	// for run.
	new Thread(registration(id)._snaplet,id).start();
    }

    public synchronized
    void stopSnaplet(String id)
	throws IOException,FrameworkException
    {
	registration(id)._snaplet.stop();
    }

    /**
     * Picks the first public method with this name whose parameters accept args; an exception
     * thrown inside the method comes back as a FrameworkException carrying its own message.
     */
    public
    Object invoke(String id,String method,Object[] args)
	throws IOException,FrameworkException
    {
	Snaplet snaplet=registration(id)._snaplet;
	Method m=(Method)match(snaplet.getClass().getMethods(),method,args);
	if(m==null)
	    throw new FrameworkException("no method "+method+" with "+args.length+" arguments in snaplet "+id);
	try {
	    return m.invoke(snaplet,args);
	} catch(Exception e) {
	    throw failure(e);
	}
    }

    /**
     * The argument is a prefix, not a full id: "life." yields life.args, life.plain and life.props
     * in sorted order, and an empty prefix yields every id.
     */
    public synchronized
    String[] getRegisteredSnaplets(String id)
	throws IOException,FrameworkException
    {
	TreeSet ids=new TreeSet();
	Iterator it=_registry.keySet().iterator();
	while(it.hasNext()) {
	    String key=(String)it.next();
	    if(key.startsWith(id))
		ids.add(key);
	}
	return (String[])ids.toArray(new String[ids.size()]);
    }

    /**
     * Saved at once but only acted on when a broker is next constructed.
     */
    public synchronized
    void enableAutoStart(String id,boolean auto)
	throws IOException,FrameworkException
    {
	registration(id)._auto=auto;
	saveRegistry();
    }

    public synchronized
    String getSnapletHelpURLString(String id,String locale)
	throws IOException,FrameworkException
    {
	// Gives a jar URL such as jar:file:/…/echo.jar!/help/index_de.html, or null when the manifest
	// names no help page.
	_SnapletInfo info=jar(registration(id)._jar);
	JarFile jar=new JarFile(info._file);
	try {
	    String entry=helpEntry(info,jar,locale);
	    return (entry!=null)?"jar:"+info._file.toURI()+"!/"+entry:null;
	} finally {
	    jar.close();
	}
    }

    public
    String getFrameworkVersion()
	throws IOException
    {
	return VERSION;
    }

    File _getSdbRoot()
    {
	return _sdbRoot;
    }

    String _getJarPath()
    {
	return _sdbRoot.getAbsolutePath();
    }

    String _getProxyJarPath()
	throws IOException
    {
	try {
	    // The location may be a directory or a jar, whichever holds the FrameworkBroker class.
	    URL location=FrameworkBroker.class.getProtectionDomain().getCodeSource().getLocation();
	    return new File(location.toURI()).getAbsolutePath();
	} catch(URISyntaxException e) {
	    throw new IOException(e.getMessage());
	}
    }

    synchronized
    SnapletInfoHolder[] _getSnapletInfos()
    {
	ArrayList infos=new ArrayList();
	// Scanning first makes jars copied in since the last call appear in the list.
	Iterator it=scan().values().iterator();
	while(it.hasNext())
	    infos.add(holder((_SnapletInfo)it.next()));
	return (SnapletInfoHolder[])infos.toArray(new SnapletInfoHolder[infos.size()]);
    }

    synchronized
    SnapletInfoHolder _getSnapletInfoHolder(int ID)
	throws IOException
    {
	return holder(info(ID));
    }

    /**
     * Linear search on the manifest ID; if two jars share an ID, the first in jar-name order wins,
     * and an unknown ID gives null.
     */
    synchronized
    _SnapletInfo _getSnapletInfo(int ID)
    {
	Iterator it=scan().values().iterator();
	while(it.hasNext()) {
	    _SnapletInfo info=(_SnapletInfo)it.next();
	    if(info._ID==ID)
		return info;
	}
	return null;
    }

    byte[] _getSnapletImageData(int ID)
	throws IOException
    {
	_SnapletInfo info=info(ID);
	JarFile jar=new JarFile(info._file);
	try {
	    // A missing Snaplet-Icon attribute or entry gives an empty array, not an error.
	    return read(jar,info._attrs.getValue("Snaplet-Icon"));
	} finally {
	    jar.close();
	}
    }

    byte[] _getSnapletHelpResource(int ID,int offset,String locale)
	throws IOException
    {
	_SnapletInfo info=info(ID);
	JarFile jar=new JarFile(info._file);
	try {
	    byte[] data=read(jar,helpEntry(info,jar,locale));
	    // The offset lets a caller fetch the remainder of the page; an offset equal to the length
	    // gives an empty array.
	    return Arrays.copyOfRange(data,offset,data.length);
	} finally {
	    jar.close();
	}
    }

    byte[] _runSnapletPacket(byte[] data)
	throws FrameworkException,IOException
    {
	return _local.process(data);
    }

    synchronized
    Class getClass(String name)
	throws ClassNotFoundException
    {
	// Tries each jar's loader in jar-name order, and the first one that defines the name wins;
	// initialize=false leaves static initializers unrun.
	Iterator it=scan().values().iterator();
	while(it.hasNext()) {
	    try {
		return Class.forName(name,false,((_SnapletInfo)it.next())._loader);
	    } catch(ClassNotFoundException e) {}
	}
	throw new ClassNotFoundException(name);
    }

    // adds the snaplet jars copied into the sdb root since the last call
    private synchronized
    TreeMap scan()
    {
	File[] files=_sdbRoot.listFiles();
	for(int i=0;files!=null && i<files.length;i++) {
	    String name=files[i].getName();
	    // Known names are skipped, so each jar is read once, and a jar replaced under the same
	    // name keeps its first info.
	    if(name.endsWith(".jar")==false || _jars.containsKey(name))
		continue;
	    try {
		JarFile jar=new JarFile(files[i]);
		Manifest manifest=jar.getManifest();
		// Only the manifest is needed here; the URLClassLoader opens the file on its own.
		jar.close();
		Attributes attrs=(manifest!=null)?manifest.getMainAttributes():null;
		if(attrs==null || attrs.getValue("Snaplet-Class")==null)
		    continue;
		_SnapletInfo info=new _SnapletInfo();
		// A missing or non-numeric ID throws; the catch below reports it and leaves the jar out of
		// _jars, so the next scan tries it again.
		info._ID=Integer.parseInt(attrs.getValue("Snaplet-ID").trim());
		info._jarName=name;
		info._name=attrs.getValue("Snaplet-Name");
		info._appletClassName=attrs.getValue("Snaplet-Class");
		info._file=files[i].getAbsoluteFile();
		info._attrs=attrs;
		info._loader=new URLClassLoader(new URL[] {info._file.toURI().toURL()},
						SnapletBroker.class.getClassLoader());
		_jars.put(name,info);
	    } catch(Exception e) {
		System.out.println("SnapEx:SnapletBroker can not load snaplet jar "+name+": "+e);
	    }
	}
	return _jars;
    }

    private
    _SnapletInfo info(int ID)
	throws IOException
    {
	_SnapletInfo info=_getSnapletInfo(ID);
	if(info==null)
	    throw new IOException("no snaplet with ID "+ID);
	return info;
    }

    private
    _SnapletInfo jar(String jar)
	throws FrameworkException
    {
	_SnapletInfo info=(_SnapletInfo)scan().get(jar);
	if(info==null)
	    throw new FrameworkException("no snaplet jar "+jar);
	return info;
    }

    private synchronized
    _Registration registration(String id)
	throws FrameworkException
    {
	// Private but synchronized, because invoke calls it without holding the broker's lock.
	_Registration reg=(_Registration)_registry.get(id);
	if(reg==null)
	    throw new FrameworkException("snaplet "+id+" is not registered");
	return reg;
    }

    private
    SnapletInfoHolder holder(_SnapletInfo info)
    {
	SnapletInfoHolder holder=new SnapletInfoHolder();
	holder._ID=info._ID;
	holder._appletClassName=info._appletClassName;
	// All fields except the ID, jar name and active flag come straight from manifest attributes
	// and may be null.
	holder._className=info._attrs.getValue("Snaplet-Class-Name");
	holder._jarName=info._jarName;
	holder._name=info._name;
	holder._vendor=info._attrs.getValue("Snaplet-Vendor");
	holder._version=info._attrs.getValue("Snaplet-Version");
	holder._description=info._attrs.getValue("Snaplet-Description");
	holder._iconFile=info._attrs.getValue("Snaplet-Icon");
	holder._licenseURL=info._attrs.getValue("Snaplet-License-URL");
	// A license is needed exactly when a license URL is declared.
	holder._licenseNeeded=(holder._licenseURL!=null);
	Iterator it=_registry.values().iterator();
	while(it.hasNext()) {
	    _Registration reg=(_Registration)it.next();
	    // Active means at least one registration made from this jar has a running snaplet.
	    if(reg._jar.equals(info._jarName) && reg._snaplet.isRunning())
		holder._isInstanceActive=true;
	}
	return holder;
    }

    private
    void register(String id,String jar,Object[] args)
	throws IOException,FrameworkException
    {
	// The jar is checked before the id, so an unknown jar is reported even for a duplicate id. The
	// registry changes only after the constructor succeeds.
	_SnapletInfo info=jar(jar);
	if(_registry.containsKey(id))
	    throw new FrameworkException("snaplet "+id+" is already registered");
	_Registration reg=new _Registration();
	reg._jar=jar;
	try {
	    Class klass=info._loader.loadClass(info._appletClassName);
	    // A null name makes match ignore names, which suits constructors.
	    Constructor cons=(Constructor)match(klass.getConstructors(),null,args);
	    if(cons==null)
		throw new FrameworkException("no constructor with "+args.length+" arguments in "+klass.getName());
	    reg._snaplet=(Snaplet)cons.newInstance(args);
	} catch(FrameworkException e) {
	    throw e;
	} catch(Exception e) {
	    throw failure(e);
	}
	_registry.put(id,reg);
	saveRegistry();
    }

    private
    void saveRegistry()
	throws IOException
    {
	// Serializes every snaplet instance, so writing fails if one of them can't be serialized.
	ObjectOutputStream out=
	    new ObjectOutputStream(new FileOutputStream(new File(_sdbRoot,REGISTRY_FILE)));
	try {
	    out.writeObject(_registry);
	} finally {
	    out.close();
	}
    }

    // the first of the given methods or constructors (named name, unless null) whose parameters
    // take args
    private static
    Executable match(Executable[] candidates,String name,Object[] args)
    {
	for(int i=0;i<candidates.length;i++) {
	    Class[] types=candidates[i].getParameterTypes();
	    // Trace for args {"no",5} and (String,int): "no" is a String, and int is wrapped to
	    // Integer, which 5 is; j reaches 2, so this candidate matches.
	    if((name!=null && !name.equals(candidates[i].getName())) || types.length!=args.length)
		continue;
	    int j=0;
	    // A null argument fits any reference parameter but no primitive one.
	    while(j<types.length && (args[j]==null?!types[j].isPrimitive():
		  MethodType.methodType(types[j]).wrap().returnType().isInstance(args[j])))
		j++;
	    if(j==types.length)
		return candidates[i];
	}
	return null;
    }

    private static
    FrameworkException failure(Exception e)
    {
	// Unwraps reflective calls so the message is the target's own.
	Throwable cause=(e instanceof InvocationTargetException)?e.getCause():e;
	return new FrameworkException(cause.getMessage());
    }

    // the help page, or its copy for the locale (help/index_de.html for help/index.html)
    // where the jar holds one
    private static
    String helpEntry(_SnapletInfo info,JarFile jar,String locale)
    {
	// With help "help/index.html" and locale "de" the candidate is "help/index_de.html"; for a
	// name without a dot such as "help" it is "help_de". A null locale falls back to the JVM's
	// default language.
	String help=info._attrs.getValue("Snaplet-Help");
	if(help==null)
	    return null;
	if(locale==null)
	    locale=Locale.getDefault().getLanguage();
	int dot=help.lastIndexOf('.');
	if(dot<0)
	    dot=help.length();
	String local=help.substring(0,dot)+"_"+locale+help.substring(dot);
	return (jar.getEntry(local)!=null)?local:help;
    }

    private static
    byte[] read(JarFile jar,String entry)
	throws IOException
    {
	// A null name or a missing entry gives an empty array.
	ZipEntry zip=(entry!=null)?jar.getEntry(entry):null;
	if(zip==null)
	    return new byte[0];
	InputStream in=jar.getInputStream(zip);
	try {
	    return in.readAllBytes();
	} finally {
	    in.close();
	}
    }

    public
    static
    void main(String[] args)
	throws Exception
    {
	// The sdb root defaults to "sdb" in the working directory and is created if needed.
	File root=new File(System.getProperty("com.rentalin.ext.sdb","sdb"));
	root.mkdirs();
	SnapletBroker broker=new SnapletBroker(root);
	StringTokenizer st=new StringTokenizer(System.getProperty("com.rentalin.ext.adapters","servlet"),",");
	while(st.hasMoreTokens()) {
	    // Names are comma-separated and trimmed; a name for which the factory returns null is
	    // skipped, and each adapter runs on its own thread.
	    ProtocolAdapter adapter=ProtocolAdapterFactory.createAdapter(st.nextToken().trim(),broker);
	    if(adapter!=null)
		new Thread(adapter).start();
	}
    }
}
