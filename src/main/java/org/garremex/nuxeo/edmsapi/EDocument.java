package org.garremex.nuxeo.edmsapi;

import java.util.GregorianCalendar;

/**
 * IPAS Document
 * 
 * This class represents the metadata of an IPAS Document.
 *
 */
public class EDocument {

	/**
	 * All fields are package-private and have no defaults, so any of them may be null until a
	 * setter or the server response fills it in.
	 */
	Long docId;								//ID. Unique identification number for the document
	Long folderId;							//ID. Unique identification number for the folder
	/**
	 * The triple docSequence, docSeries and docNumber is the key that IpasEdmsApi sends to the
	 * server to address one document.
	 */
	Integer docSequence;					//EDoc Sequence of this document. Is uniquely related with each 
											//topological station that produces documents in the digital process.
	Integer docSeries;						//EDoc Series is a rule to identify a group of documents.
											//Series are increased depending on rules and needs.
	Long docNumber;							//EDoc Number is a consecutive number of all documents
											//produced that share the docSequence and docSeries
	String docType;							//EDoc Type is an attribute of the document that represents a standard
											//classification referring to its nature.
	GregorianCalendar docDate;				//Date when the document was produced/received
	/**
	 * The user id, the dates and hasContent are boxed types, so null means "not set" and is
	 * distinct from 0 or false.
	 */
	Long captureUserId;						//ID of the DIGITAL WORKER that captured the document in a digital folder
	GregorianCalendar captureDate;			//Date when the document was captured in a digital folder
	Boolean hasContent;						//Truth value. Indicates whether or not the document has content.
	/**
	 * The folder triple mirrors the document triple and is the key that
	 * getEdmsDocumentListByFolder sends as folderSequence, folderSeries and folderNumber.
	 */
	Integer folderSequence;					//Topological station in charge of the folder where this document belongs to
	Integer folderSeries;					//Series that identifies the folder where this document belongs to
	Long folderNumber;						//Number that identifies the folder where this documents belongs to
	/**
	 * The folder reference fields carry no rule here; they are stored and returned exactly as set.
	 */
	String folderRefName;					//Name of Folder Reference for this document. I.e:"REGISTRY 2015"
	String folderRefPerson;					//Responsible for the Folder Reference for this document.
	Long folderRefRegNumber;				//Entry Number in the organization Office that made this Folder Reference
	GregorianCalendar folderRefDate;		//Date of the Reference
	
	/**
	 * The accessors keep and return the same object, so a caller that changes a returned
	 * GregorianCalendar also changes this document.
	 */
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
	public String getDocType() {
		return docType;
	}
	public void setDocType(String docType) {
		this.docType = docType;
	}
	public GregorianCalendar getDocDate() {
		return docDate;
	}
	public void setDocDate(GregorianCalendar docDate) {
		this.docDate = docDate;
	}
	public Long getCaptureUserId() {
		return captureUserId;
	}
	public void setCaptureUserId(Long captureUserId) {
		this.captureUserId = captureUserId;
	}
	public GregorianCalendar getCaptureDate() {
		return captureDate;
	}
	public void setCaptureDate(GregorianCalendar captureDate) {
		this.captureDate = captureDate;
	}
	public Boolean getHasContent() {
		return hasContent;
	}
	public void setHasContent(Boolean hasContent) {
		this.hasContent = hasContent;
	}
	public Integer getFolderSequence() {
		return folderSequence;
	}
	public void setFolderSequence(Integer folderSequence) {
		this.folderSequence = folderSequence;
	}
	public Integer getFolderSeries() {
		return folderSeries;
	}
	public void setFolderSeries(Integer folderSeries) {
		this.folderSeries = folderSeries;
	}
	public Long getFolderNumber() {
		return folderNumber;
	}
	public void setFolderNumber(Long folderNumber) {
		this.folderNumber = folderNumber;
	}
	public String getFolderRefName() {
		return folderRefName;
	}
	public void setFolderRefName(String folderRefName) {
		this.folderRefName = folderRefName;
	}
	public String getFolderRefPerson() {
		return folderRefPerson;
	}
	public void setFolderRefPerson(String folderRefPerson) {
		this.folderRefPerson = folderRefPerson;
	}
	public Long getFolderRefRegNumber() {
		return folderRefRegNumber;
	}
	public void setFolderRefRegNumber(Long folderRefRegNumber) {
		this.folderRefRegNumber = folderRefRegNumber;
	}
	public GregorianCalendar getFolderRefDate() {
		return folderRefDate;
	}
	public void setFolderRefDate(GregorianCalendar folderRefDate) {
		this.folderRefDate = folderRefDate;
	}
	/**
	 * docId is the value that getEdmsDocumentById sends as eDocId, which is separate from the
	 * sequence, series and number key.
	 */
	public Long getDocId() {
		return docId;
	}
	public void setDocId(Long docId) {
		this.docId = docId;
	}
	public Long getFolderId() {
		return folderId;
	}
	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}
	
}
