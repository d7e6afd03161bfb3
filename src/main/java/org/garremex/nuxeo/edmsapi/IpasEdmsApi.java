/*
 * Turns the document store's operations into Java methods that all share one client; main calls
 * connect first and then the other methods on the same instance. Each operation method builds a
 * new string map from its arguments and hands it to the client together with a fixed
 * "default/edmsAPI/..." path. It then returns nothing, the raw bytes, or the client's result cast
 * to the declared type. Documents are addressed by the triple docSequence, docSeries and
 * docNumber. Content adds contentSequence to that triple, and sections add eSectionStartingPage on
 * top. saveByteArray and main only drive a sample run of these calls.
 */
package org.garremex.nuxeo.edmsapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.dalritix.edms.client.NxClient;

/**
 * EDMS IPAS Api
 */

public class IpasEdmsApi {
    /**
     * One client is shared by every method of this instance; it is created with the object and,
     * within this class, configured only through connect.
     */
    private NxClient client = new NxClient();

    public IpasEdmsApi() {
    }

    /**
     * Forwards host, port, user and password unchanged to the shared client; no checking is done
     * here.
     */
    public void connect(String host, int port, String nuxeoUser, String nuxeoPassword) throws IpasEdmsException {
        client.connect(host, port, nuxeoUser, nuxeoPassword);
    }

    public void createEdmsDocumentContent(Integer docSequence, Integer docSeries, Long docNumber, Integer contentSequence, InputStream contentData, String contentType)
            throws IpasEdmsException, IOException {
        // Each key part is turned into text with toString, so a null docSequence, docSeries,
        // docNumber or contentSequence throws NullPointerException before the client is reached. A
        // null contentType is stored as is, because HashMap accepts null values.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        map.put("contentType", contentType);
        // contentType goes into the map and is also passed as a separate argument next to the
        // stream.
        client.doPostMethod("default/edmsAPI/createEdmsDocumentContent", map, contentData, contentType);
        // Closing the stream here means the caller gives up ownership once the client call
        // returns. If that call throws, this line is skipped and the stream stays open for the
        // caller to close.
        contentData.close();
    }

    public void updateEdmsDocumentContent(Integer docSequence, Integer docSeries, Long docNumber, Integer contentSequence, InputStream contentData, String contentType)
            throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        map.put("contentType", contentType);
        // Parameters, map and stream handling are the same as in createEdmsDocumentContent; only
        // the operation path differs.
        client.doPostMethod("default/edmsAPI/updateEdmsDocumentContent", map, contentData, contentType);
        contentData.close();
    }

    public EDocumentContent getEdmsDocumentContent(Integer docSequence, Integer docSeries, Long docNumber,
            Integer contentSequence) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        // The cast is checked at runtime, so a result of another type surfaces here as
        // ClassCastException, while a null result is returned as null.
        return (EDocumentContent) client.doGetMethod("default/edmsAPI/readEdmsDocumentContent", map);
    }

    public void deleteEdmsDocumentContent(Integer docSequence, Integer docSeries, Long docNumber, Integer contentSequence) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        // The client's return value is discarded, so success shows only as the absence of an
        // exception.
        client.doGetMethod("default/edmsAPI/deleteEdmsDocumentContent", map);
    }

    public ArrayList<EDocumentContent> getEdmsDocumentContentList(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        // The generic cast checks only that the result is an ArrayList. An element of another type
        // fails later, at the point where the caller reads it as EDocumentContent.
        return (ArrayList<EDocumentContent>) client.doGetMethod("default/edmsAPI/getListEdmsDocumentContent", map);
    }

    public void createEdmsDocumentContentSection(Integer docSequence, Integer docSeries, Long docNumber,
            Integer contentSequence, Integer eSectionStartingPage, String eSectionType, Integer eSectionPagesQty)
            throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        // The page start and page count are sent as decimal text; for example, page 3 becomes "3".
        map.put("eSectionStartingPage", eSectionStartingPage.toString());
        map.put("eSectionType", eSectionType);
        map.put("eSectionPagesQty", eSectionPagesQty.toString());
        // The return value is ignored, as in deleteEdmsDocumentContent.
        client.doGetMethod("default/edmsAPI/createEdmsDocumentContentSection", map);
    }

    public void deleteEdmsDocumentContentSection(Integer docSequence, Integer docSeries, Long docNumber,
            Integer contentSequence, Integer eSectionStartingPage)  throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        // A section is picked out by its starting page plus the content key, so the same five
        // values identify it here and in getEdmsDocumentContentSection.
        map.put("eSectionStartingPage", eSectionStartingPage.toString());
        client.doGetMethod("default/edmsAPI/deleteEdmsDocumentContentSection", map);
    }

    public EDocumentContentSection getEdmsDocumentContentSection(Integer docSequence, Integer docSeries, Long docNumber,
            Integer contentSequence, Integer eSectionStartingPage) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        map.put("eSectionStartingPage", eSectionStartingPage.toString());
        return (EDocumentContentSection) client.doGetMethod("default/edmsAPI/getEdmsDocumentContentSection", map);
    }

    public ArrayList<EDocumentContentSection> getEdmsDocumentContentSectionList(Integer docSequence, Integer docSeries, Long docNumber, Integer contentSequence)
    		throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        return (ArrayList<EDocumentContentSection>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentContentSection", map);
    }

    public byte[] getEdmsDocumentPdf(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        // Unlike the other readers, this one uses doGetAsContentMethod, and its byte[] result is
        // returned without a cast.
        return client.doGetAsContentMethod("default/edmsAPI/getEDocPdf", map);
    }

    public String getUrlToRenderEdmsDocumentPdf(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        // The client's result is cast to String; this method fetches no PDF bytes itself.
        return (String) client.doGetMethod("default/edmsAPI/getUrlToRenderEDocPdf", map);
    }


    public String getUrlToRenderEdmsDocumentContent(Integer docSequence, Integer docSeries, Long docNumber, Integer contentSequence) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("contentSequence", contentSequence.toString());
        return (String) client.doGetMethod("default/edmsAPI/getUrlToRenderEDocContent", map);
    }


    public byte[] getEdmsFolderPdf(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        // The three arguments are sent under the folder key names, so the server reads them as a
        // folder's sequence, series and number despite their doc parameter names.
        map.put("folderSequence", docSequence.toString());
        map.put("folderSeries", docSeries.toString());
        map.put("folderNumber", docNumber.toString());
        return client.doGetAsContentMethod("default/edmsAPI/getEFolderPdf", map);
    }

    public String getUrlToRenderEdmsFolderPdf(Integer folderSequence, Integer folderSeries, Long folderNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("folderSequence", folderSequence.toString());
        map.put("folderSeries", folderSeries.toString());
        map.put("folderNumber", folderNumber.toString());

        //The folder key is also sent under the document key names (docSequence, docSeries and docNumber).
        map.put("docSequence", folderSequence.toString());
        map.put("docSeries", folderSeries.toString());
        map.put("docNumber", folderNumber.toString());
        
         
        // The result is cast to String, as in getUrlToRenderEdmsDocumentPdf.
        return (String) client.doGetMethod("default/edmsAPI/getUrlToRenderEFolderPdf", map);
    }

    /**
     * Only this method suppresses the unchecked-cast warning; its list elements are not checked as
     * ECode until they are read.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<ECode> getEdmsPossibleTransitionTypeList(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsPossibleTransitionType", map);
    }

    /**
     * The transitionType text is one the caller can take from getEdmsPossibleTransitionTypeList,
     * as main does with the code of the first entry.
     */
    public Boolean isEdmsTransitionTriggeringCaptureCertification(Integer docSequence, Integer docSeries, Long docNumber, String transitionType)  throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("transitionType", transitionType);
        // A Boolean object comes back, so a null result from the client passes through as null,
        // and unboxing it to boolean would then throw NullPointerException.
        return (Boolean) client.doGetMethod("default/edmsAPI/isEdmsTransitionTriggeringCaptureCertification", map);
    }

    public Boolean isEdmsTransitionTriggeringCaptureUncertification(Integer docSequence, Integer docSeries,
            Long docNumber, String transitionType)  throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("transitionType", transitionType);
        return (Boolean) client.doGetMethod("default/edmsAPI/isEdmsTransitionTriggeringCaptureUncertification", map);
    }

    public String newEdmsTransition(Integer docSequence, Integer docSeries, Long docNumber, String transitionType) throws IpasEdmsException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        map.put("transitionType", transitionType);
        // Returns whatever String the client yields for the new transition; main ignores it.
        return (String) client.doGetMethod("default/edmsAPI/newEdmsTransition", map);
    }

    /**
     * Looks a document up by its single numeric id instead of the three-part key. A null eDocId
     * throws NullPointerException, and unlike the content methods this one declares only
     * IpasEdmsException.
     */
    public EDocument getEdmsDocumentById(Long eDocId) throws IpasEdmsException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("eDocId", eDocId.toString());
        return (EDocument) client.doGetMethod("default/edmsAPI/readEdmsDocumentById", map);
    }

    public EDocument getEdmsDocumentByKey(Integer docSequence, Integer docSeries, Long docNumber) throws IpasEdmsException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("docSequence", docSequence.toString());
        map.put("docSeries", docSeries.toString());
        map.put("docNumber", docNumber.toString());
        return (EDocument) client.doGetMethod("default/edmsAPI/readEdmsDocumentByKey", map);
    }


    /**
     * Sends only the three folder key parts, under the folder names.
     */
    public ArrayList<EDocument> getEdmsDocumentListByFolder(Integer folderSequence, Integer folderSeries, Long folderNumber) throws IpasEdmsException {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("folderSequence", folderSequence.toString());
        map.put("folderSeries", folderSeries.toString());
        map.put("folderNumber", folderNumber.toString());
        return (ArrayList<EDocument>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentByFolder", map);
    }


    public ArrayList<EDocument> getEdmsDocumentListByStatus(String statusType, GregorianCalendar initialDocDate, GregorianCalendar finalDocDate) throws IpasEdmsException {
    	// A new formatter is made on each call, since SimpleDateFormat instances are not
    	// thread-safe and one shared instance would need locking.
    	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("statusType", statusType);
        // Each date is reduced to yyyy-MM-dd in the JVM default time zone, not the calendar's own
        // zone, and the time of day is dropped. Two calendars on the same day in that zone
        // therefore give the same text.
        map.put("initialDocDate", formater.format(initialDocDate.getTime()));
        map.put("finalDocDate", formater.format(finalDocDate.getTime()));
        return (ArrayList<EDocument>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentByStatus", map);
    }
    
    /**
     * Dates are handled as in getEdmsDocumentListByStatus and sent under the same initialDocDate
     * and finalDocDate names, but with no status entry in the map.
     */
    public ArrayList<EDocument> getEdmsDocumentListWithoutContent(GregorianCalendar initialDate, GregorianCalendar finalDate) throws IpasEdmsException {
    	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("initialDocDate", formater.format(initialDate.getTime()));
        map.put("finalDocDate", formater.format(finalDate.getTime()));
        return (ArrayList<EDocument>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentWithoutContent", map);
    }

    
    public ArrayList<ECode> getEdmsStatusTypeList() throws IpasEdmsException {
    	// These reference lists take no arguments, so an empty map is passed to the client call.
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsStatusType", map);
    }
    
    public ArrayList<ECode> getEdmsFolderSequenceList() throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsFolderSequence", map);
    }
    
    public ArrayList<ECode> getEdmsDocumentSequenceList() throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentSequence", map);
    }
    
    public ArrayList<ECode> getEdmsDocumentTypeList() throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsDocumentType", map);
    }
    
    public ArrayList<ECode> getEdmsSectionTypeList() throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getlistEdmsSectionType", map);
    }
    
    /**
     * A null eDocType is stored as a null map value, not rejected here.
     */
    public ArrayList<ECode> getEdmsPossibleESectionTypeList(String eDocType) throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("eDocType", eDocType);
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getEdmsPossibleESectionTypeList", map);
    }
    
    /**
     * Unlike getEdmsPossibleTransitionTypeList, this sends no document key, so the list is not
     * tied to one document.
     */
    public ArrayList<ECode> getEdmsTransitionTypeList() throws IpasEdmsException {
    	HashMap<String, String> map = new HashMap<String, String>();
    	return (ArrayList<ECode>) client.doGetMethod("default/edmsAPI/getEdmsTransitionTypeList", map);
    }
    
    /**
     * Writes the whole array to fileName in slices of at most 1024 bytes, creating the file or
     * truncating an existing one. For 2500 bytes it writes 1024, 1024 and then 452. An empty array
     * skips the loop and leaves an empty file. When it returns, it returns true, and any failure
     * arrives as IOException.
     */
    private static boolean saveByteArray(byte[] content, String fileName) throws IOException {
    	FileOutputStream fos=new FileOutputStream(fileName);
		int sliceSize;
		for(int i=0; i< content.length; i+=sliceSize) {
			sliceSize=1024;
			// Cutting the last slice to content.length - i keeps write from reading past the array
			// end, which would throw IndexOutOfBoundsException.
			if(i+sliceSize>content.length)
				sliceSize=content.length-i;
			fos.write(content, i, sliceSize);
		}
		fos.close();
    	return true;
    }


    
    
    
    /**
     * Sample run against a server on localhost. It fetches a render URL and a PDF, then applies
     * the first possible transition. Next it uploads TIF content for a range of documents and
     * replaces one content with a PDF. Finally it saves a folder PDF and prints a section list.
     */
    public static void main(String[] args) throws IpasEdmsException, IOException {
        IpasEdmsApi ipasEdmsApi = new IpasEdmsApi();
        ipasEdmsApi.connect("localhost", 8888, "PRUEBA", "PRUEBA");
        // The returned URL is discarded; the call only exercises the operation.
        ipasEdmsApi.getUrlToRenderEdmsDocumentPdf(1, 3, 390l);
        byte[] documentPdf = ipasEdmsApi.getEdmsDocumentPdf(1, 3, 392l);
        // Writes output.pdf in the working directory; the folder PDF saved later under the same
        // name replaces this file.
        saveByteArray(documentPdf,"output.pdf"); 
        
        ArrayList<ECode> transitionList = ipasEdmsApi.getEdmsPossibleTransitionTypeList(1, 3, 392l);
        // get(0) throws IndexOutOfBoundsException when the document has no possible transitions,
        // and the rest of main then does not run.
        String transition = transitionList.get(0).getCode();
        ipasEdmsApi.isEdmsTransitionTriggeringCaptureCertification(1, 3, 392l, transition);
        ipasEdmsApi.newEdmsTransition(1, 3, 392l, transition);

        // Opening and closing Words.pdf right away makes main fail with FileNotFoundException
        // before any upload if that file is missing.
        FileInputStream fis = new FileInputStream("Words.pdf");
        fis.close();
        // Creates content sequence 1 for document numbers 1 to 38 of sequence 1, series 1990, all
        // from the same TIF file. A new stream is opened on each pass because
        // createEdmsDocumentContent closes the one it receives.
        for (long i = 1; i <=38; i++)  {
            fis = new FileInputStream("2.tif");
            ipasEdmsApi.createEdmsDocumentContent(1, 1990, i, 1, fis, "TIF");
            fis.close();
        }
        
        
        fis = new FileInputStream("Words.pdf");
        // updateEdmsDocumentContent closes fis itself, so no close follows here.
        ipasEdmsApi.updateEdmsDocumentContent(1, 3, 388L, 1, fis, "PDF");
        byte[] folderPdf = ipasEdmsApi.getEdmsFolderPdf(1, 3, 388l);
        saveByteArray(folderPdf,"output.pdf"); 
        
      
        // In order, the last three arguments give starting page 3, section type "1" and page
        // quantity 0.
        ipasEdmsApi.createEdmsDocumentContentSection(1, 3, 388l, 1, 3, "1", 0);
        // The list is read for a different key (series 2003, number 282) than the section just
        // created, so it need not contain that section.
        ArrayList<EDocumentContentSection> sectionList = ipasEdmsApi.getEdmsDocumentContentSectionList(1, 2003, 282l, 1);
        for (EDocumentContentSection documentContentSection : sectionList) {
        	// A null starting page prints as "null" through string concatenation.
        	System.out.println("Page:" + documentContentSection.getESectionStartingPag() + ";" + documentContentSection.getESectionType());
		}
    }

}
