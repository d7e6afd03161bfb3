/*
 * Runs IpasEdmsApi end to end against an EdmsServerStub that is loaded fresh from
 * stubs/edms-data.txt before each test. Contents, sections and life-cycle states changed by one
 * test therefore never carry into another. The @Before method connects the shared api to that
 * server's port, and each test then checks the returned objects, bytes, URLs or IpasEdmsException
 * messages. The codes and numbers helpers reduce result lists to plain strings or document
 * numbers, so that whole lists, order included, can be compared in one assertion.
 */
package org.garremex.nuxeo.edmsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dalritix.edms.stub.EdmsServerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Each test runs against its own EDMS server stand-in, loaded from stubs/edms-data.txt. */
public class IpasEdmsApiTest {
    private EdmsServerStub stub;
    private int port;
    private final IpasEdmsApi api = new IpasEdmsApi();

    @Before
    public void connect() throws Exception {
        stub = new EdmsServerStub(new File("stubs/edms-data.txt"));
        // Port 0 asks for a free port, and start returns the port actually bound, which every
        // connect in these tests uses.
        port = stub.start(0);
        api.connect("localhost", port, "PRUEBA", "PRUEBA");
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void connectAnswersOnlyWhereTheServerListens() throws Exception {
        // Connecting to the running server must simply not throw.
        new IpasEdmsApi().connect("localhost", port, "PRUEBA", "PRUEBA");
        // Opening and then closing a socket on port 0 gives a port that was just free and now has
        // no listener, so connecting there must fail with IpasEdmsException.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        assertThrows(IpasEdmsException.class, () -> new IpasEdmsApi().connect("localhost", socket.getLocalPort(), "PRUEBA", "PRUEBA"));
    }

    @Test
    public void contents() throws Exception {
        // a content whose bytes hold the word error is still a content
        api.createEdmsDocumentContent(1, 1990, 1L, 1, new ByteArrayInputStream("pdf bytes, no error".getBytes()), "PDF");
        api.createEdmsDocumentContent(1, 1990, 1L, 2, new ByteArrayInputStream("tif bytes".getBytes()), "TIF");
        EDocumentContent content = api.getEdmsDocumentContent(1, 1990, 1L, 1);
        assertArrayEquals("pdf bytes, no error".getBytes(), content.getContentData());
        // The document PDF is the bytes of its first PDF-typed content, here content 1, because
        // the TIF content is passed over.
        assertArrayEquals("pdf bytes, no error".getBytes(), api.getEdmsDocumentPdf(1, 1990, 1L));
        assertEquals("PDF", content.getContentType());
        assertEquals(2, api.getEdmsDocumentContentList(1, 1990, 1L).size());

        api.updateEdmsDocumentContent(1, 1990, 1L, 2, new ByteArrayInputStream("new tif".getBytes()), "TIF");
        assertArrayEquals("new tif".getBytes(), api.getEdmsDocumentContent(1, 1990, 1L, 2).getContentData());
        // Deleting content 1 also drops its sections on the server, which leaves only content 2,
        // whose sequence comes back as a Long.
        api.deleteEdmsDocumentContent(1, 1990, 1L, 1);
        ArrayList<EDocumentContent> left = api.getEdmsDocumentContentList(1, 1990, 1L);
        assertEquals(1, left.size());
        assertEquals(Long.valueOf(2), left.get(0).getContentSequence());
    }

    @Test
    public void sections() throws Exception {
        // After the document key come content sequence, starting page, section type and page
        // count, as the assertions read them back: page 1 with type 1 and 2 pages, page 3 with
        // type 2 and 1 page. Content 1 of 1/3/388 must already exist, since the server refuses
        // sections of an unknown content.
        api.createEdmsDocumentContentSection(1, 3, 388L, 1, 1, "1", 2);
        api.createEdmsDocumentContentSection(1, 3, 388L, 1, 3, "2", 1);
        EDocumentContentSection section = api.getEdmsDocumentContentSection(1, 3, 388L, 1, 3);
        assertEquals("2", section.getESectionType());
        assertEquals(Long.valueOf(1), section.getESectionPagesQty());
        assertEquals(2, api.getEdmsDocumentContentSectionList(1, 3, 388L, 1).size());

        // Sections are keyed by their starting page, so deleting page 1 leaves only the section
        // that starts at page 3.
        api.deleteEdmsDocumentContentSection(1, 3, 388L, 1, 1);
        ArrayList<EDocumentContentSection> left = api.getEdmsDocumentContentSectionList(1, 3, 388L, 1);
        assertEquals(1, left.size());
        assertEquals(Long.valueOf(3), left.get(0).getESectionStartingPag());
    }

    @Test
    public void documentPdfAndRenderUrls() throws Exception {
        // For a single document the server returns the stored PDF bytes without merging, so they
        // must match stubs/Words.pdf byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/Words.pdf").toPath()), api.getEdmsDocumentPdf(1, 3, 392L));
        // Only the tail of each URL is checked, because the head holds the host and port of this
        // run.
        assertTrue(api.getUrlToRenderEdmsDocumentPdf(1, 3, 390L).endsWith("?docSequence=1&docSeries=3&docNumber=390"));
        assertTrue(api.getUrlToRenderEdmsDocumentContent(1, 3, 392L, 1).endsWith("?docSequence=1&docSeries=3&docNumber=392&contentSequence=1"));
    }

    @Test
    public void folderPdfAndItsUrl() throws Exception {
        // 1/3/386 and 1/3/387 hold a PDF of two pages; the TIF of 1/3/388 is not rendered
        PDDocument pdf = PDDocument.load(api.getEdmsFolderPdf(1, 3, 388L));
        assertEquals(4, pdf.getNumberOfPages());
        pdf.close();
        assertTrue(api.getUrlToRenderEdmsFolderPdf(1, 3, 388L).endsWith("?folderSequence=1&folderSeries=3&folderNumber=388"));
    }

    @Test
    public void lifeCycle() throws Exception {
        // Document 392 starts in state Captured, so RequestCertification is its only possible
        // transition, and performing it returns the new state.
        assertEquals(Arrays.asList("RequestCertification"), codes(api.getEdmsPossibleTransitionTypeList(1, 3, 392L)));
        assertFalse(api.isEdmsTransitionTriggeringCaptureCertification(1, 3, 392L, "RequestCertification"));
        assertEquals("ToBeCertified", api.newEdmsTransition(1, 3, 392L, "RequestCertification"));

        // Certify is now the only possible transition. The certification flags depend on the
        // transition type alone, so Uncertify can be asked about even though it is not possible
        // from this state.
        assertEquals(Arrays.asList("Certify"), codes(api.getEdmsPossibleTransitionTypeList(1, 3, 392L)));
        assertTrue(api.isEdmsTransitionTriggeringCaptureCertification(1, 3, 392L, "Certify"));
        assertFalse(api.isEdmsTransitionTriggeringCaptureUncertification(1, 3, 392L, "Certify"));
        assertTrue(api.isEdmsTransitionTriggeringCaptureUncertification(1, 3, 392L, "Uncertify"));
        // the dates are cut to the day: 23:59 of 5 March still finds the document of 5 March
        GregorianCalendar day = new GregorianCalendar(2015, 2, 5, 23, 59);
        // The server compares yyyy-MM-dd strings, so a range of one day still matches 392, now in
        // ToBeCertified.
        assertEquals(Arrays.asList(392L), numbers(api.getEdmsDocumentListByStatus("ToBeCertified", day, day)));
    }

    @Test
    public void documentMetadata() throws Exception {
        // Document id 7 and key 2/2015/7 name the same document, and the loop requires the same
        // metadata from both reads.
        EDocument byId = api.getEdmsDocumentById(7L);
        EDocument byKey = api.getEdmsDocumentByKey(2, 2015, 7L);
        for (EDocument doc : Arrays.asList(byId, byKey)) {
            assertEquals(Long.valueOf(7), doc.getDocId());
            assertEquals("2/2015/7", doc.getDocSequence() + "/" + doc.getDocSeries() + "/" + doc.getDocNumber());
            assertEquals("PAYMENT", doc.getDocType());
            // Formatting to a day string keeps the time of day held by the calendar out of the
            // comparison.
            assertEquals("2015-03-05", new SimpleDateFormat("yyyy-MM-dd").format(doc.getDocDate().getTime()));
            assertEquals("3/2015/7", doc.getFolderSequence() + "/" + doc.getFolderSeries() + "/" + doc.getFolderNumber());
            // hasContent is worked out on each read from whether the document has any content:
            // none for document 7, stored content for 1/3/392.
            assertFalse(doc.getHasContent());
        }
        assertTrue(api.getEdmsDocumentByKey(1, 3, 392L).getHasContent());
    }

    @Test
    public void searches() throws Exception {
        assertEquals(Arrays.asList(386L, 387L, 388L), numbers(api.getEdmsDocumentListByFolder(1, 3, 388L)));
        // Results come in the order of the data file, not in number order, so 386 is listed before
        // 282.
        assertEquals(Arrays.asList(386L, 282L), numbers(api.getEdmsDocumentListByStatus("Certified",
                new GregorianCalendar(2003, 0, 1), new GregorianCalendar(2015, 2, 1))));
        // Month numbers count from 0 in GregorianCalendar, so this range is 1 to 7 February 1990,
        // and documents 32 through 38 are the ones in it without content.
        assertEquals(Arrays.asList(32L, 33L, 34L, 35L, 36L, 37L, 38L), numbers(api.getEdmsDocumentListWithoutContent(
                new GregorianCalendar(1990, 1, 1), new GregorianCalendar(1990, 1, 7))));
    }

    @Test
    public void codeLists() throws Exception {
        // Status, transition and section type lists keep the order of the data file. Document type
        // and sequence lists give the distinct values of the loaded documents in the order they
        // are first seen.
        assertEquals(Arrays.asList("Captured", "ToBeCertified", "Certified"), codes(api.getEdmsStatusTypeList()));
        assertEquals(Arrays.asList("RequestCertification", "Certify", "Uncertify"), codes(api.getEdmsTransitionTypeList()));
        // a code that holds the word error is still a code
        assertEquals(Arrays.asList("REQUEST", "PAYMENT", "ERROR_CORRECTION"), codes(api.getEdmsDocumentTypeList()));
        assertEquals(Arrays.asList("1", "2"), codes(api.getEdmsSectionTypeList()));
        // Of the section types, only type 1 lists PAYMENT among its document types.
        assertEquals(Arrays.asList("1"), codes(api.getEdmsPossibleESectionTypeList("PAYMENT")));
        assertEquals(Arrays.asList("1", "3"), codes(api.getEdmsFolderSequenceList()));
        assertEquals(Arrays.asList("1", "2"), codes(api.getEdmsDocumentSequenceList()));
    }

    @Test
    public void serverErrorsReachTheCaller() throws Exception {
        // The server reports each failure as an error element, and its message must reach the
        // caller unchanged as the exception message.
        assertError("Unknown EdmsDocument 9/9/9", () -> api.getEdmsDocumentByKey(9, 9, 9L));
        assertError("Unknown EdmsDocument 9/9/9", () -> api.getEdmsDocumentPdf(9, 9, 9L));
        // Certify needs state ToBeCertified, but 392 has just been loaded for this test and is
        // still Captured.
        assertError("Invalid life cycle state for EdmsDocument:Captured", () -> api.newEdmsTransition(1, 3, 392L, "Certify"));
        // Content 1 of 1/3/392 comes from the data file, so creating it again is refused, while
        // content 2 does not exist, so updating it is refused.
        assertError("EdmsDocumentContent 1 of EdmsDocument 1/3/392 exists",
                () -> api.createEdmsDocumentContent(1, 3, 392L, 1, new ByteArrayInputStream(new byte[1]), "PDF"));
        assertError("Unknown EdmsDocumentContent 2 of EdmsDocument 1/3/392",
                () -> api.updateEdmsDocumentContent(1, 3, 392L, 2, new ByteArrayInputStream(new byte[1]), "PDF"));
    }

    private static void assertError(String message, ThrowingRunnable call) {
        // assertThrows returns the exception it caught, and its message must match exactly.
        assertEquals(message, assertThrows(IpasEdmsException.class, call).getMessage());
    }

    /**
     * Keeps only the code string of each entry, in list order.
     */
    private static List<String> codes(List<ECode> codes) {
        List<String> strings = new ArrayList<String>();
        for (ECode code : codes)
            strings.add(code.getCode());
        return strings;
    }

    /**
     * Keeps only the document number of each entry, in list order.
     */
    private static List<Long> numbers(List<EDocument> docs) {
        List<Long> numbers = new ArrayList<Long>();
        for (EDocument doc : docs)
            numbers.add(doc.getDocNumber());
        return numbers;
    }
}
