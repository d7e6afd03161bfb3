/*
 * Checked exception that carries only a message text; IpasEdmsApi's public methods declare it.
 */
package org.garremex.nuxeo.edmsapi;

public class IpasEdmsException extends Exception {
	
	public IpasEdmsException(String msg) {
		super(msg);
	}
	
}
