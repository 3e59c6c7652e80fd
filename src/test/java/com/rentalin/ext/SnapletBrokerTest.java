/*
 * Builds two snaplet jars from freshly compiled source, then covers registration, calls, start and
 * stop, failures, bridge queries, licence checks and restart through the servlet adapter. All
 * tests share one sdb root and one broker, so each test uses its own id prefix and lists only that
 * prefix.
 */
package com.rentalin.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a broker through its servlet adapter on port 2005, the way the servlet does, over
 * snaplet jars built here from a class that only those jars hold.
 */
public class SnapletBrokerTest
{
    /**
     * name is serialized with the snaplet, but running is transient, so it reads back false and a
     * restored instance looks stopped until it is run.
     */
    private static final String ECHO=
        "public class Echo implements com.rentalin.ext.Snaplet {\n"
        +"  String name = \"echo\";\n"
        +"  transient volatile boolean running;\n"
        +"  public Echo() {}\n"
        +"  public Echo(String prefix, int n) { name = prefix + n; }\n"
        +"  public Echo(java.util.Properties p) { name = p.getProperty(\"name\"); }\n"
        +"  public void run() { running = true; while (running) try { Thread.sleep(10); } catch (InterruptedException e) { return; } }\n"
        +"  public void stop() { running = false; }\n"
        +"  public boolean isRunning() { return running; }\n"
        +"  public String greet(String who) { return name + \" greets \" + who; }\n"
        +"}\n";

    @ClassRule
    public static TemporaryFolder tmp=new TemporaryFolder();
    private static File root;

    @BeforeClass
    public static void startServletAdapter() throws Exception
    {
        root=tmp.newFolder("sdb");
        File src=tmp.newFolder("src");
        File echo=new File(src,"Echo.java");
        Files.writeString(echo.toPath(),ECHO);
        String classes=new File(Snaplet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Compiles against the directory or jar holding Snaplet; a result of 0 means compilation
        // succeeded.
        assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,"-cp",classes,"-d",src.getPath(),echo.getPath()));
        jar("echo.jar",7,null,src);
        // The two jars differ only in ID and licence URL, so both provide the same Echo class
        // through separate loaders.
        jar("paid.jar",8,"http://localhost/licence",src);
        SnapletBroker broker=new SnapletBroker(root);
        new Thread(ProtocolAdapterFactory.createAdapter("servlet",broker)).start();
        // Waits up to about 5 seconds (100 tries of 50 ms) for the adapter thread to accept
        // connections.
        for(int i=0;i<100;i++) {
            try {
                new Socket("127.0.0.1",2005).close();
                return;
            } catch(IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void snapletLifecycleThroughPackets() throws Exception
    {
        packet(null,100,"life.plain","echo.jar");
        packet(null,101,"life.args",new Object[] {"no",5},"echo.jar");
        Properties props=new Properties();
        props.setProperty("name","props");
        packet(null,102,"life.props",props,"echo.jar");
        // The listing comes back sorted, not in registration order.
        assertArrayEquals(new String[] {"life.args","life.plain","life.props"},
                          (String[])packet(null,104,"life.").readObject());
        assertEquals("echo greets you",packet(null,107,"life.plain","greet",new Object[] {"you"}).readObject());
        assertEquals("no5 greets you",packet(null,107,"life.args","greet",new Object[] {"you"}).readObject());
        assertEquals("props greets you",packet(null,107,"life.props","greet",new Object[] {"you"}).readObject());

        packet(null,105,"life.plain");
        // Start returns before run sets the flag, so assertRunning polls.
        assertRunning(null,"life.plain",true);
        packet(null,106,"life.plain");
        assertRunning(null,"life.plain",false);
        packet(null,103,"life.plain");
        assertArrayEquals(new String[] {"life.args","life.props"},(String[])packet(null,104,"life.").readObject());
    }

    @Test
    public void unknownIdOrMethodClosesTheConnection() throws Exception
    {
        packet(null,100,"fault.echo","echo.jar");
        // Each call is expected to close the connection: starting an unregistered id, calling a
        // method Echo lacks, and registering an id already taken.
        Object[][] calls={{105,"fault.none"},{107,"fault.echo","missing",new Object[0]},{100,"fault.echo","echo.jar"}};
        for(Object[] call:calls) {
            try {
                // The array passes straight through as the varargs fields.
                packet(null,(Integer)call[0],java.util.Arrays.copyOfRange(call,1,call.length));
                fail("answered "+call[1]);
            } catch(IOException expected) {
            }
        }
    }

    @Test
    public void bridgeQueries() throws Exception
    {
        SnapletInfoHolder[] infos=(SnapletInfoHolder[])new ObjectInputStream(bridge(10)).readObject();
        assertEquals(2,infos.length);
        // Jars are kept in name order, and "echo.jar" sorts before "paid.jar".
        assertEquals("paid.jar",infos[1]._jarName);
        SnapletInfoHolder info=(SnapletInfoHolder)new ObjectInputStream(bridge(7,7)).readObject();
        assertEquals("echo.jar",info._jarName);
        assertEquals("Echo",info._appletClassName);
        assertEquals("Echo 7",bridge(35,7).readUTF());
        assertEquals("Echo",bridge(40,7).readUTF());
        assertEquals("echo.jar",bridge(11,7).readUTF());
        // An unknown ID is expected to give an empty string rather than a failure.
        assertEquals("",bridge(11,99).readUTF());
        assertEquals(root.getAbsolutePath(),bridge(25).readUTF());
        assertArrayEquals(new byte[] {1,2,3},bytes(bridge(15,7)));
        // "de" is expected to pick help/index_de.html, while "fr" has no copy and falls back to
        // help/index.html.
        assertEquals("hilfe",new String(bytes(bridge(30,7,"de"))));
        assertEquals("help",new String(bytes(bridge(30,7,"fr"))));
    }

    @Test
    public void licenceStatusAndKeyValidation() throws Exception
    {
        SnapletInfoHolder[] infos=(SnapletInfoHolder[])new ObjectInputStream(bridge(10)).readObject();
        // echo.jar declares no licence URL and paid.jar does.
        assertTrue(infos[0]._licenseValid);
        assertFalse(infos[1]._licenseValid);
        assertFalse(bridge(45,8,"not hex","1","2").readBoolean());
        assertFalse(bridge(45,8,"00000001","00000002","00000003").readBoolean());
    }

    @Test
    public void restartedBrokerKeepsRegistrationsAndAutoStarts() throws Exception
    {
        packet(null,100,"boot.auto","echo.jar");
        packet(null,108,"boot.auto",true);
        packet(null,101,"boot.manual",new Object[] {"manual",1},"echo.jar");

        // Reads the registry file that the shared broker just wrote; boot.auto is started by this
        // constructor, and boot.manual keeps its constructor-set name across serialization.
        SnapletBroker again=new SnapletBroker(root);
        assertArrayEquals(new String[] {"boot.auto","boot.manual"},(String[])packet(again,104,"boot.").readObject());
        assertRunning(again,"boot.auto",true);
        assertRunning(again,"boot.manual",false);
        assertEquals("manual1 greets you",packet(again,107,"boot.manual","greet",new Object[] {"you"}).readObject());
        // Stops the restored instance so its thread doesn't keep polling.
        packet(again,106,"boot.auto");
    }

    private static void jar(String name,int id,String licence,File classes) throws IOException
    {
        Manifest manifest=new Manifest();
        Attributes attrs=manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION,"1.0");
        attrs.putValue("Snaplet-ID",String.valueOf(id));
        attrs.putValue("Snaplet-Class","Echo");
        attrs.putValue("Snaplet-Name","Echo "+id);
        attrs.putValue("Snaplet-Icon","echo.png");
        attrs.putValue("Snaplet-Help","help/index.html");
        if(licence!=null)
            attrs.putValue("Snaplet-License-URL",licence);
        try(JarOutputStream out=new JarOutputStream(new FileOutputStream(new File(root,name)),manifest)) {
            entry(out,"Echo.class",Files.readAllBytes(new File(classes,"Echo.class").toPath()));
            entry(out,"echo.png",new byte[] {1,2,3});
            entry(out,"help/index.html","help".getBytes());
            entry(out,"help/index_de.html","hilfe".getBytes());
        }
    }

    private static void entry(JarOutputStream out,String name,byte[] data) throws IOException
    {
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.closeEntry();
    }

    // a snaplet packet, sent through the servlet socket or, with via, to that broker; the answer
    // after its status byte
    private static ObjectInputStream packet(SnapletBroker via,int cmd,Object... fields) throws Exception
    {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        ObjectOutputStream oos=new ObjectOutputStream(baos);
        // write sends a single byte, so commands above 255 would not survive.
        oos.write(cmd);
        for(Object field:fields) {
            // Strings and booleans are written raw and any other value as an object, so Object[]
            // arguments and Properties arrive as objects.
            if(field instanceof String)
                oos.writeUTF((String)field);
            else if(field instanceof Boolean)
                oos.writeBoolean((Boolean)field);
            else
                oos.writeObject(field);
        }
        oos.close();
        byte[] result;
        if(via!=null) {
            result=via._runSnapletPacket(baos.toByteArray());
        } else {
            DataOutputStream out=send(false);
            out.writeUTF("user");
            out.writeUTF("password");
            out.writeBoolean(false);
            // Over the socket the packet is framed by credentials, a flag and a length prefix; the
            // reply comes back length-prefixed.
            out.writeInt(baos.size());
            baos.writeTo(out);
            result=bytes(new DataInputStream(_socket.getInputStream()));
        }
        ObjectInputStream in=new ObjectInputStream(new ByteArrayInputStream(result));
        assertEquals(10,in.read());
        return in;
    }

    private static DataInputStream bridge(int action,Object... fields) throws IOException
    {
        DataOutputStream out=send(true);
        out.writeByte(action);
        for(Object field:fields) {
            if(field instanceof Integer)
                out.writeInt((Integer)field);
            else
                out.writeUTF((String)field);
        }
        return new DataInputStream(_socket.getInputStream());
    }

    private static Socket _socket;

    // a new connection for each request, opened with the start state 5 and the enter flag
    private static DataOutputStream send(boolean enter) throws IOException
    {
        _socket=new Socket("127.0.0.1",2005);
        _socket.setSoTimeout(10000);
        DataOutputStream out=new DataOutputStream(_socket.getOutputStream());
        out.write(5);
        out.writeBoolean(enter);
        return out;
    }

    private static byte[] bytes(DataInputStream in) throws IOException
    {
        byte[] data=new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void assertRunning(SnapletBroker via,String id,boolean expected) throws Exception
    {
        boolean running=!expected;
        // Polls up to 200 times at 10 ms, about 2 seconds, because start and stop take effect on
        // another thread.
        for(int i=0;i<200 && running!=expected;i++) {
            Thread.sleep(10);
            running=(Boolean)packet(via,107,id,"isRunning",new Object[0]).readObject();
        }
        assertEquals(expected,running);
    }
}
