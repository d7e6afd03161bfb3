/*
 * Holds one section of a document's content: the page where it starts, a type text and a page
 * count. Each value has a getter and setter pair, and IpasEdmsApi returns this type from its
 * section lookup.
 */
package org.garremex.nuxeo.edmsapi;

public class EDocumentContentSection {
	Long eSectionStartingPag;		//Starting Page for this Section
	String eSectionType;			//Type of Section
	Long eSectionPagesQty;			//Section's initial Pages Quantity
	public Long getESectionStartingPag() {
		return eSectionStartingPag;
	}
	public void setESectionStartingPag(Long sectionStartingPag) {
		this.eSectionStartingPag = sectionStartingPag;
	}
	public String getESectionType() {
		return eSectionType;
	}
	public void setESectionType(String sectionType) {
		this.eSectionType = sectionType;
	}
	public Long getESectionPagesQty() {
		return eSectionPagesQty;
	}
	public void setESectionPagesQty(Long sectionPagesQty) {
		this.eSectionPagesQty = sectionPagesQty;
	}
}
