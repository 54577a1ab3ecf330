/*
 * Builds a JobInstance by reflection from a class name, passing the report number and execution
 * order to its constructor. Each step (loading the class, finding the constructor, invoking it)
 * wraps its failure in a StoreReportException that carries the class name and the cause's message.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class JobInstanceFactory {
	
	private static final Logger log = Logger.getLogger(JobInstanceFactory.class);
	
	public static JobInstance create(long reportNo, int execOrder, String className)throws StoreReportException{
		JobInstance jobInstance = null;
		Class cls;
		Object object;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new StoreReportException("Unable to load class "+className+" "+e.getMessage());
		}	
		
		// Requires a public constructor taking a primitive long and then an int; a constructor
		// declared with Long and Integer wrapper types, or in the other order, is not found.
		Class[] constructorTypes = new Class[]{Long.TYPE, Integer.TYPE};
		Constructor ct;
		try {
			ct = cls.getConstructor(constructorTypes);
		} catch (Exception e) {
			throw new StoreReportException("Unable to find constructor on class "+className+" "+e.getMessage());
		}
		
		Object[] constructorArgList = new Object[]{new Long(reportNo), new Integer(execOrder)};
		
		try {
			object = ct.newInstance(constructorArgList);
		} catch (Exception e1) {
			throw new StoreReportException("Unable to instantiate class "+className+" "+e1.getMessage());
		}
		
		// None of the earlier steps checks the type, so a class with the right constructor that
		// does not implement JobInstance throws ClassCastException here, outside the wrapped
		// failures.
		jobInstance = (JobInstance)object;
		log.debug("Reportclassoject created");
		return jobInstance;
	}
}
