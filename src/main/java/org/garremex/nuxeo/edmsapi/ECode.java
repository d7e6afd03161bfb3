package org.garremex.nuxeo.edmsapi;

/**
 * One code of the server's code lists: a status, transition, document, section or sequence code.
 */
public class ECode {
	String code;							//The code as the server knows it
	
	/**
	 * Gives null until setCode is called; nothing checks the value.
	 */
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
