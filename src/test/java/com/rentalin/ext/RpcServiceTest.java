/*
 * Starts an RPC service from a config file with one loadable handler and one whose class doesn't
 * exist, and checks that the bad entry is reported on standard output while the good one answers
 * over XML-RPC.
 */
package com.rentalin.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.apache.xmlrpc.XmlRpcClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RpcServiceTest
{
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    @Test
    public void servesConfiguredHandlerAndSkipsMissingClass() throws Exception
    {
        File conf=tmp.newFile("snaprpc.conf");
        Files.write(conf.toPath(),Arrays.asList("# name,class,isSingleton",
                                                "serverinfo,com.rentalin.sys.ServerInfo,true",
                                                "missing,com.rentalin.sys.NoSuchHandler,false"));
        // Binding port 0 and closing at once yields a port that was free a moment ago.
        int port;
        try(ServerSocket free=new ServerSocket(0)) {
            port=free.getLocalPort();
        }
        // Standard output is restored in finally so that a failing constructor doesn't leave it
        // captured.
        PrintStream out=System.out;
        ByteArrayOutputStream log=new ByteArrayOutputStream();
        System.setOut(new PrintStream(log,true));
        try {
            new RpcService(port,conf.getPath());
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(),log.toString().contains("Can not register handler for missing"));

        XmlRpcClient client=new XmlRpcClient("http://127.0.0.1:"+port+"/");
        // The call is expected to return this machine's host name.
        assertEquals(InetAddress.getLocalHost().getHostName(),client.execute("serverinfo.getServerName",new Vector()));
    }
}
