/*
 * Runs Runnable jobs on worker threads that share one FIFO JobQueue. The constructor starts the
 * initial workers, and execute may start more, up to the maximum, before it queues the job. Each
 * Worker loops taking and running jobs until the runner is stopped or the queue is terminated.
 * terminate marks both, which wakes waiting workers so their take throws and their loops end.
 */
package com.rentalin.ext;

import java.util.ArrayList;

public final class ThreadRunner extends ThreadGroup
{
	private boolean _stopped;
	private JobQueue _jobs;
	private int _initWorkers;
	private int _maxWorkers;
	private ArrayList _workers;
	private int _wCount;
	private static int _groupId = 0;

        public ThreadRunner( final int initWorkers, final int maxWorkers )
	{
                // Group names come from a shared counter, giving ThreadRunner0, ThreadRunner1 and
                // so on.
                super("ThreadRunner" + _groupId++);
		if (( initWorkers < 0) || (maxWorkers <= 0))
			throw new RuntimeException("bad thread number passed");
		_initWorkers = initWorkers;
		_maxWorkers = maxWorkers;

		// A maximum below the initial count is raised to it, e.g. (5, 3) starts five workers and
		// allows five.
		if (_initWorkers > _maxWorkers)
		{
			_maxWorkers = _initWorkers;
		}
		_wCount = _initWorkers;
		_jobs = new JobQueue();
		_workers = new ArrayList();
		Thread t;

		for(int i = 0 ; i < _wCount; i++)
                {
                        t = new Worker(this);
			_workers.add(t);
                        t.start();
                }
		_stopped = false;
	}

	/**
	 * After this, put throws FrameworkException and jobs still queued are no longer taken.
	 */
	public synchronized void terminate()
	{
		_stopped = true;
		_jobs.terminate();
	}

	public synchronized void execute( final Runnable obj ) throws FrameworkException
	{
		boolean idle = false;

		// Holding the queue lock keeps other threads out of put and take while the workers are
		// counted.
		synchronized (_jobs)
		{
			// create a new thread
			// if no idle threads and
			// array of threads is not full

			if (_jobs.isEmpty())
			{
				Worker worker;

				for (int i = 0; i < _wCount; i++)
				{
					idle |= ((Worker)_workers.get(i)).isIdle();
                	    		if (idle)break;
				}
				// With an empty queue a new worker starts only when none is idle and the pool is
				// below its maximum.
				if ((idle == false) && (_wCount < _maxWorkers))
				{
					worker = new Worker(this);
					_workers.add(worker);
					_wCount++;
					worker.start();
				}

			}
			else
			{
				// A queue with waiting jobs grows the pool by one worker per call until the
				// maximum is reached.
				if (_wCount < _maxWorkers)
				{
					Worker worker;

					worker = new Worker(this);
					_workers.add(worker);
					_wCount++;
					worker.start();
				}
			}
		}
		// Throws FrameworkException once the runner is terminated; a null job is dropped silently.
		_jobs.put(obj);
	}

	/**
	 * _idle is true except while a job runs, which is what execute inspects to decide whether to
	 * start a worker.
	 */
	private static class Worker	extends Thread
	{
		private boolean	_idle;
		private Thread _t;
                private final ThreadRunner owner;

                private Worker( final ThreadRunner threadRunner )
		{
			super();
                        this.owner = threadRunner;
			_idle    = true;
		}

		public void run()
		{
			_t = Thread.currentThread();
			Runnable r;

			try 
			{
				while(!owner._stopped)
				{
					r = owner._jobs.take();
					_idle = false;
					// A RuntimeException from a job is swallowed so the worker survives; an Error
					// ends the thread.
					try
					{
						r.run();
					}
					catch (RuntimeException ex)
					{
						// the job failed; the worker goes on with the next one
					}
					_idle = true;
				}
			}
			catch(InterruptedException ex)
			{
				// we've been interrupted: no more work
			}
			catch ( FrameworkException ex )
			{
			}
		}

		boolean isIdle()
		{
			return(_idle);
		}

		void terminate()
		{
			_t.interrupt();
		}
        }

	/**
	 * A list-backed queue whose monitor both guards the list and lets taking threads sleep until
	 * put or terminate.
	 */
	private class JobQueue
	{
		private ArrayList _q;
		private boolean _terminated;  

		JobQueue()
		{
			super();
			_q = new ArrayList();
			_terminated = false;
		}

		synchronized void put( final Runnable r ) throws FrameworkException
		{
			if ( _terminated )
				throw new FrameworkException( "thread runner stopped" );
			// notify wakes a single waiting worker, one per added job.
			if ( r != null )
			{
				_q.add(r);
				this.notify();
    			}
		}

		synchronized Runnable take() throws FrameworkException, InterruptedException
		{
			// Checked before the list as well, so a terminated queue hands out no more jobs even
			// while some remain.
			if ( _terminated )
				throw new FrameworkException( "thread runner stopped" ); 
			while (true)
			{
				if (!_q.isEmpty())
				{
					return (Runnable)_q.remove( 0 );
				}
				// Waits until put or terminate notifies; termination is tested after each wake-up.
				this.wait();
			if ( _terminated )
				throw new FrameworkException( "thread runner stopped" );
			}
        	}

		synchronized boolean isEmpty()
		{
			return(_q.isEmpty());
		}

		/**
		 * notifyAll wakes every waiting worker so each one can see the flag and leave.
		 */
		synchronized void terminate()
		{ 
			_terminated = true;
			this.notifyAll();
		}
	}
}
