/*
 * Runs queued Task objects one at a time, in insertion order, on a worker thread that the
 * constructor starts. enqueue appends under the queue's monitor and wakes the thread. run removes
 * the first task while holding the monitor but executes it outside, so enqueue never waits for a
 * running task.
 */
package com.jallador.m2active.client.network;

import java.util.Vector;

/**
 *  This is a queue for delayed exection of tasks.
 */
public class TaskQueue implements Runnable
{
   private volatile boolean    running = true;
   private volatile boolean    paused  = false;
   final private Vector        tasks   = new Vector();
      
   /**
    *   Creates and starts a task queue.
    */
   public TaskQueue()
   {
      new Thread(this).start();
   }
   
   public void enqueue(Task task)
   {
      synchronized ( this )
      {
         tasks.addElement(task);
         notify();
      }
   }
   
   /**
    *  Request the queue to shut down. 
    *  The shutdown takes place asynchronously.
    */
   public void stop()
   {
      // Tasks still queued are not run after stop; a task already executing finishes first.
      running = false;
      synchronized (this)
      {  
         notify();
      } 
   }
   
   /**
    *  The main loop for the Task Queue thread
    */ 
   @Override
   public void run()
   {
      while(running)
      {
         Task task = null;
         synchronized (this) 
         {
            // With no tasks or while paused the thread waits; after waking it loops and re-checks
            // running, which is how a stop() wake-up ends the loop.
            if(tasks.size() > 0 && !paused)
            {
               task = (Task) tasks.firstElement();
               tasks.removeElementAt(0);
            }
            else
            {
               try
               {          
                  wait();
               }
               catch (InterruptedException e)
               {
               }
            }
         }
         
         if(task != null)
         {
            // Exceptions and Errors are printed and swallowed so that one failing task does not
            // end the worker thread.
            try
            {
               task.execute();
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
            catch(Error e)
            {
               e.printStackTrace();
            }
         }
      }
   }
}
