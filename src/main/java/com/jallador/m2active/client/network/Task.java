/*
 * One unit of work whose execute method a TaskQueue calls.
 */
package com.jallador.m2active.client.network;

/**
 * Base class for socket commands queued on a TaskQueue
 */
public abstract class Task
{
    public abstract void execute();
}
