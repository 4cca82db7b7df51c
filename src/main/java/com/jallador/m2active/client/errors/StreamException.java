package com.jallador.m2active.client.errors;

/**
 * Checked exception declaring no members of its own.
 */
public class StreamException extends Exception {

}
