/*
 * Answers whether a custom control exists by loading the class with the given name from the
 * com.jallador.m2active.client.custom package. Any argument count other than exactly one throws. A
 * failed load is printed and leaves the answer FALSE, and the method returns 1 in every other
 * case.
 */
package com.jallador.m2active.client.customcontrols;

import a.a.a.a.h;
import a.a.a.a.i;

public class CustomControlChecker implements i {

	private static String customPackage = "com.jallador.m2active.client.custom";
	
	public CustomControlChecker() {
		
	}
	
	@Override
	public int a(h arguments, int nargs) {
		Boolean result = Boolean.FALSE;
		
		if (nargs != 1) {
			throw new RuntimeException("Incorrect number of arguments, expecting name of custom control");
		} else {
			String name = (String) arguments.a(0);
			
			
			try {
				Class	customClass = Class.forName(customPackage + "." + name);
				if (customClass != null)
					result = Boolean.TRUE; 
			} catch (java.lang.ClassNotFoundException e) {
				System.err.println("Class not found: "+customPackage + "." + name);
				e.printStackTrace();
			} catch (Exception e) {
				System.err.println("Exception loading: "+customPackage + "." + name + ", " + e);
				e.printStackTrace();
			}

		}
		arguments.a(result);
		return 1;
		
	}
}
