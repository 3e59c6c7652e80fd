/*
 * Serializable Runnable that can be stopped and asked whether it runs.
 */
package com.rentalin.ext;

import java.io.Serializable;

public interface 
Snaplet extends Runnable, Serializable 
{	
    public void stop();

    public boolean isRunning();
}
