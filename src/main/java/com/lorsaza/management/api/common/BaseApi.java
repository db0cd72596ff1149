/*
 * Gives subclasses two ways to reach MBeans, invoking operations and reading attributes, both over
 * the Api dispatcher's shared connection, and sends every failure through wrap. wrap sorts
 * failures in two: errors that the MBean server reported while running the call become
 * InvocationException, and everything else, such as a lost connection, becomes WrapperException.
 * Each message names the call, for example "attribute State of <name> failed: " followed by the
 * cause's message, so a caller can tell which operation or attribute broke without reading the
 * cause chain.
 */
package com.lorsaza.management.api.common;

import com.lorsaza.management.common.InvocationException;
import com.lorsaza.management.common.WrapperException;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

/**
 * Base of the client proxies: reads attributes and invokes operations of MBeans over the
 * dispatcher's connection. A failure is thrown as a WrapperException whose cause chain ends with
 * the original exception, the server's own one included.
 */
public abstract class BaseApi {

	/**
	 * Class names for the signature arrays passed to invoke.
	 */
	public static final String STRING_CLASS_NAME = String.class.getName();
	public static final String STRING_ARRAY_CLASS_NAME = String[].class.getName();
	/**
	 * The server operations take primitive int and short parameters.
	 */
	public static final String INTEGER_CLASS_NAME = int.class.getName();
	public static final String SHORT_CLASS_NAME = short.class.getName();

	private final Api dispatcher;

	protected BaseApi(Api dispatcher) {
		this.dispatcher = dispatcher;
	}

	protected Object invoke(ObjectName name, String operation) throws WrapperException {
		return invoke(name, operation, new Object[0], new String[0]);
	}

	protected Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
			throws WrapperException {
		try {
			// params and signature are matched by position, so signature must hold one class name
			// per parameter, such as INTEGER_CLASS_NAME for an int.
			return dispatcher.getConnection().invoke(name, operation, params, signature);
		} catch (Exception e) {
			throw wrap(operation + " on " + name, e);
		}
	}

	protected Object getAttribute(ObjectName name, String attribute) throws WrapperException {
		try {
			return dispatcher.getConnection().getAttribute(name, attribute);
		} catch (Exception e) {
			throw wrap("attribute " + attribute + " of " + name, e);
		}
	}

	/**
	 * An InvocationException when the server was reached but the operation failed, else a
	 * WrapperException.
	 */
	private static WrapperException wrap(String call, Exception e) {
		String message = call + " failed: " + e.getMessage();
		// These types come from the MBean server itself, so they mark a failed operation rather
		// than a failed transport.
		if (e instanceof MBeanException || e instanceof RuntimeMBeanException || e instanceof ReflectionException) {
			return new InvocationException(message, e);
		}
		return new WrapperException(message, e);
	}
}
