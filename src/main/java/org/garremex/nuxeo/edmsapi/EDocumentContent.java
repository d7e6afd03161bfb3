package org.garremex.nuxeo.edmsapi;

/**
 * Holds one content item of a document, addressed by the document triple plus contentSequence.
 */
public class EDocumentContent {
	/**
	 * No check is made here that the key fields are set; the API methods call toString on their
	 * key arguments, so a null key fails on the client before any request is sent.
	 */
	Integer docSequence;					//EDoc Sequence of this document. Is uniquely related with each 
											//topological station that produces documents in the digital process.
	Integer docSeries;						//EDoc Series is a rule to identify a group of documents.
											//Series are increased depending on rules and needs.
	Long docNumber;							//EDoc Number is a consecutive number of all documents
											//produced that share the docSequence and docSeries
	Long contentSequence;					//Document Content Sequence is an consecutive number of all content
											//associated with a document
	byte[] contentData;						//Content binary data
	/**
	 * contentType is a free string that is sent unchanged as both a parameter and the upload type
	 * by the create and update calls.
	 */
	String contentType;						//Content type. I.e: "PDF", "DOC", "TIF", but not limited to these
	
	public Integer getDocSequence() {
		return docSequence;
	}
	public void setDocSequence(Integer docSequence) {
		this.docSequence = docSequence;
	}
	public Integer getDocSeries() {
		return docSeries;
	}
	public void setDocSeries(Integer docSeries) {
		this.docSeries = docSeries;
	}
	public Long getDocNumber() {
		return docNumber;
	}
	public void setDocNumber(Long docNumber) {
		this.docNumber = docNumber;
	}
	public Long getContentSequence() {
		return contentSequence;
	}
	public void setContentSequence(Long contentSequence) {
		this.contentSequence = contentSequence;
	}
	/**
	 * The array is stored and returned without a copy, so changes made by the caller are visible
	 * here.
	 */
	public byte[] getContentData() {
		return contentData;
	}
	public void setContentData(byte[] contentData) {
		this.contentData = contentData;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	
}
