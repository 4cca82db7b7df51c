package com.jallador.m2active.client.errors;

/**
 * Checked exception that adds no fields or constructors of its own.
 */
public class ClientException extends Exception {

}
