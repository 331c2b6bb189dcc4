/*
 * Builds RequestBeans with params and files cleared and the single pages entry preset: createQuery
 * uses pno 1, psize 10, tsize -1, and createStore uses 0, 0, 1.
 */
package com.zalratec.cybercafe;

public class CyberFactory {

	public static RequestBean createQuery(){
		RequestBean result = new RequestBean();
		result.clearParams();
		result.setPageNumber(1);
		result.setPageSize(10);
		result.setTableSize(-1);
		return result;
	}
	
	public static RequestBean createStore(){
		RequestBean result = new RequestBean();
		result.clearParams();
		result.setPageNumber(0);
		result.setPageSize(0);
		result.setTableSize(1);
		return result;
	}
}
