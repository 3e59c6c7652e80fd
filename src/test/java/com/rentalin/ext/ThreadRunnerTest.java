/*
 * Runs jobs on ThreadRunner pools and checks three things: a job runs on a thread other than the
 * caller's, a job that throws leaves a one-thread pool able to run the next job, and execute
 * throws FrameworkException once terminate has been called.
 */
package com.rentalin.ext;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentalin.util.Semaphor;
import org.junit.Test;

public class ThreadRunnerTest
{
    @Test
    public void runsJobsOnPoolAndRefusesThemAfterTerminate() throws Exception
    {
        ThreadRunner runner=new ThreadRunner(1,2);
        // Starting with no permits makes attempt wait until a job calls release.
        Semaphor done=new Semaphor(0);
        Thread[] ran=new Thread[1];
        runner.execute(() -> {
            ran[0]=Thread.currentThread();
            done.release();
        });
        assertTrue(done.attempt(5000));
        assertNotSame(Thread.currentThread(),ran[0]);

        ThreadRunner single=new ThreadRunner(1,1);
        single.execute(() -> { throw new IllegalStateException("job failed"); });
        single.execute(() -> done.release());
        assertTrue("a failed job stopped the pool",done.attempt(5000));
        single.terminate();

        runner.terminate();
        try {
            runner.execute(() -> {});
            fail("job accepted after terminate");
        } catch(FrameworkException expected) {
        }
    }
}
