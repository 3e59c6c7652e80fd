/*
 * A counting semaphore built on its own monitor. acquire blocks until a permit is free and takes
 * it. attempt takes one within a time limit or reports false. release adds a permit and wakes one
 * waiting thread.
 */
package com.rentalin.util;

public class Semaphor {
	protected long _permits = 0;

 	public Semaphor(long init_permits) {
		_permits = init_permits;
	}

	public void acquire() throws InterruptedException {
  		// Fails before locking if the caller was already interrupted.
  		if (Thread.interrupted()) 
			throw new InterruptedException();
  		synchronized(this) {
			try {
				while (_permits <= 0)
       		 			wait();
				_permits--;
			} catch(InterruptedException ex) {
			 	// A release notify this thread may have absorbed is passed on, so another waiting
			 	// thread is not left asleep with a permit free.
			 	notify();  // propagate to a non-interrupted thread
			 	throw ex;
			}
  		}
	}

 	synchronized public void release() {
	   ++_permits;
	   notify();
 	}

	public boolean attempt(long msecs) throws InterruptedException {
 		if (Thread.interrupted())
	 		throw new InterruptedException();
   		synchronized(this) {
 	 		// A free permit is taken at once; msecs of zero or less makes the call non-blocking.
 	 		if (_permits > 0) {
 		   		--_permits;
 		   		return true;
	 		}
	 		else if (msecs <= 0)
 		   		return false;
	   	 	else {
 		  		try {
	 	      			long startTime = System.currentTimeMillis();
	 	      			long waitTime = msecs;
	 		      		
					for(;;) {
 		         			wait(waitTime);
		 	         		if (_permits > 0) {
 		            				--_permits;
	 		            			return true;
	 		         		}
	 		         		else {
						 	// The remaining wait is recomputed after every wake-up, e.g. msecs 100
						 	// and a wake-up after 30 with no permit waits 70 more.
						 	waitTime = msecs - (System.currentTimeMillis() - startTime);
 		            				if (waitTime <= 0) 
	 		               				return false;
 	 		         		}
 		      			}
 		  		}catch(InterruptedException ex) {
 		     			notify(); 
 		     			throw ex;
 		  		}
	 		}
	  	}
	}
}
