/*
 * Covers UtilFactory products and Semaphor: the visitor dispatch for a server state, modification
 * times set through FileAttribute, and a semaphore attempt that runs out of time.
 */
package com.rentalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilFactoryTest
{
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    @Test
    public void serverStateGivesSerialNumberThroughVisitor() throws Exception
    {
        ServerState state=UtilFactory.createServerState();
        assertTrue(state instanceof LinuxServerState);
        assertEquals(((LinuxServerState)state).getSerialNumber(),state.accept(new SerialNoVisitor()));
        try {
            // Visitor looks up a method named visitString, which SerialNoVisitor lacks, so
            // getMethod throws NoSuchMethodException.
            new SerialNoVisitor().visit("no visit method for String");
            fail("visited a String");
        } catch(NoSuchMethodException expected) {
        }
    }

    @Test
    public void fileAttributeReadsAndSetsModificationTime() throws Exception
    {
        FileAttribute attributes=UtilFactory.createFileAttribute();
        File file=tmp.newFile();
        attributes.setAttributes(file.getPath(),new FileAttribute.Attributes(false,false,false,false,1000000000L),
                                 FileAttribute.SET_MODIFIED_ONLY);
        assertEquals(1000000000L,attributes.getAttributes(file.getPath()).getLastModified());
        // Setting attributes only must leave the time set by the previous call, so it still reads
        // 1000000000.
        attributes.setAttributes(file.getPath(),new FileAttribute.Attributes(),FileAttribute.SET_ATTRIBUTES_ONLY);
        assertEquals(1000000000L,attributes.getAttributes(file.getPath()).getLastModified());
        try {
            // A missing path must throw FileNotFoundException rather than create the file.
            attributes.setAttributes(new File(tmp.getRoot(),"missing").getPath(),new FileAttribute.Attributes(),
                                     FileAttribute.SET_BOTH);
            fail("set attributes of a missing file");
        } catch(FileNotFoundException expected) {
        }
    }

    @Test
    public void semaphorAttemptTimesOutWithoutPermit() throws Exception
    {
        Semaphor semaphor=new Semaphor(1);
        // attempt(0) takes the single permit without waiting.
        assertTrue(semaphor.attempt(0));
        long start=System.currentTimeMillis();
        assertFalse(semaphor.attempt(100));
        // Allows 10 ms of slack below the 100 ms timeout for timer granularity.
        assertTrue(System.currentTimeMillis()-start>=90);
        semaphor.release();
        assertTrue(semaphor.attempt(0));
    }
}
