/*
 * Plain holder of a public name and description text, with no behavior.
 */
package org.garremex.nuxeo.edmsapi;

public class Result {
	public String name;
	public String description;
}
