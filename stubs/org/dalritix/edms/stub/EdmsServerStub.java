/*
 * EDMS server stand-in: not the real server. A small replacement of the EDMS server's REST API
 * under /nuxeo/restAPI/, written from the calls that IpasEdmsApi and NxClient make, for the tests
 * and the example. It holds its documents in memory, loaded at start from a data file
 * (stubs/edms-data.txt, whose head tells its records), and answers with XStream's XML of the API's
 * own classes, as NxClient reads them; a failure is <error message="TEXT"/>.
 * Sign-in is a plain stand-in: credentials are not checked.
 * Rendering is a stand-in: only contents of type PDF are given as PDFs (a folder's are merged with
 * PDFBox); contents of other types are not rendered.
 *
 * Usage: EdmsServerStub [port, 8888 by default, 0 takes a free one] [data file, stubs/edms-data.txt]
 */
package org.dalritix.edms.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.garremex.nuxeo.edmsapi.ECode;
import org.garremex.nuxeo.edmsapi.EDocument;
import org.garremex.nuxeo.edmsapi.EDocumentContent;
import org.garremex.nuxeo.edmsapi.EDocumentContentSection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

public class EdmsServerStub implements HttpHandler {
    private static final String ROOT = "/nuxeo/restAPI/";
    private static final String API = "default/edmsAPI/";

    /** One document: its metadata, its life-cycle state, its contents and their sections. */
    static class Doc {
        EDocument meta = new EDocument();
        String key;     // docSequence/docSeries/docNumber
        String folder;  // folderSequence/folderSeries/folderNumber
        String date;    // yyyy-MM-dd
        String state;
        TreeMap<Integer, EDocumentContent> contents = new TreeMap<Integer, EDocumentContent>();
        Map<Integer, TreeMap<Long, EDocumentContentSection>> sections = new HashMap<Integer, TreeMap<Long, EDocumentContentSection>>();
    }

    /** A life-cycle transition and whether it triggers capture certification or uncertification. */
    static class Transition {
        String from, to;
        boolean certifies, uncertifies;
    }

    private final Map<String, Doc> docs = new LinkedHashMap<String, Doc>();
    private final List<String> states = new ArrayList<String>();
    private final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
    private final Map<String, List<String>> sectionTypes = new LinkedHashMap<String, List<String>>(); // code: its document types
    private final XStream xstream = new XStream();
    private HttpServer server;

    public EdmsServerStub(File data) throws IOException, ParseException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|");
                if (f[0].equals("state")) {
                    states.add(f[1]);
                } else if (f[0].equals("transition")) {
                    Transition t = new Transition();
                    t.from = f[2];
                    t.to = f[3];
                    t.certifies = Boolean.parseBoolean(f[4]);
                    t.uncertifies = Boolean.parseBoolean(f[5]);
                    transitions.put(f[1], t);
                } else if (f[0].equals("sectiontype")) {
                    sectionTypes.put(f[1], Arrays.asList(f[2].split(",")));
                } else if (f[0].equals("document")) {
                    addDocument(f);
                } else if (f[0].equals("content")) {
                    Doc d = docs.get(f[1]);
                    putContent(d, Integer.valueOf(f[2]), f[3], readAll(new FileInputStream(new File(data.getParentFile(), f[4]))));
                } else if (f[0].equals("section")) {
                    putSection(docs.get(f[1]), Integer.valueOf(f[2]), f[3], f[4], f[5]);
                } else {
                    throw new IOException("Unknown record in " + data + ": " + line);
                }
            }
        } finally {
            in.close();
        }
    }

    private void addDocument(String[] f) throws ParseException {
        Doc d = new Doc();
        d.key = f[2];
        d.date = f[4];
        d.folder = f[5];
        d.state = f[6];
        String[] key = d.key.split("/");
        String[] folder = d.folder.split("/");
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(d.date));
        d.meta.setDocId(Long.valueOf(f[1]));
        d.meta.setDocSequence(Integer.valueOf(key[0]));
        d.meta.setDocSeries(Integer.valueOf(key[1]));
        d.meta.setDocNumber(Long.valueOf(key[2]));
        d.meta.setDocType(f[3]);
        d.meta.setDocDate(date);
        d.meta.setFolderSequence(Integer.valueOf(folder[0]));
        d.meta.setFolderSeries(Integer.valueOf(folder[1]));
        d.meta.setFolderNumber(Long.valueOf(folder[2]));
        docs.put(d.key, d);
    }

    /** Listens on localhost at the port (0 takes a free one) and answers the port taken. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(ROOT, this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> p = new HashMap<String, String>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String call = exchange.getRequestURI().getPath().substring(ROOT.length());
            Object reply = answer(call, p, exchange);
            body = reply instanceof byte[] ? (byte[]) reply : xstream.toXML(reply).getBytes("UTF-8");
        } catch (RuntimeException e) {
            body = ("<error message=\"" + e.getMessage() + "\"/>").getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object answer(String call, Map<String, String> p, HttpExchange exchange) throws IOException {
        if (call.equals("default/*/browse"))
            return null;
        if (!call.startsWith(API))
            throw new IllegalArgumentException("Unknown call " + call);
        call = call.substring(API.length());
        String folder = p.get("folderSequence") + "/" + p.get("folderSeries") + "/" + p.get("folderNumber");
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + ROOT + API;
        Doc d;
        Transition t;
        List<byte[]> pdfs;
        switch (call) {
        case "readEdmsDocumentById":
            for (Doc each : docs.values())
                if (each.meta.getDocId().toString().equals(p.get("eDocId")))
                    return meta(each);
            throw new IllegalArgumentException("Unknown EdmsDocument id " + p.get("eDocId"));
        case "readEdmsDocumentByKey":
            return meta(doc(p));
        case "getlistEdmsDocumentByFolder":
        case "getlistEdmsDocumentByStatus":
        case "getlistEdmsDocumentWithoutContent":
            ArrayList<EDocument> found = new ArrayList<EDocument>();
            for (Doc each : docs.values()) {
                boolean inDates = p.get("initialDocDate") == null
                        || each.date.compareTo(p.get("initialDocDate")) >= 0 && each.date.compareTo(p.get("finalDocDate")) <= 0;
                if (call.endsWith("ByFolder") ? each.folder.equals(folder)
                        : call.endsWith("ByStatus") ? each.state.equals(p.get("statusType")) && inDates
                        : each.contents.isEmpty() && inDates)
                    found.add(meta(each));
            }
            return found;

        case "createEdmsDocumentContent":
            d = doc(p);
            if (d.contents.containsKey(Integer.valueOf(p.get("contentSequence"))))
                throw new IllegalArgumentException("EdmsDocumentContent " + p.get("contentSequence") + " of EdmsDocument " + d.key + " exists");
            putContent(d, Integer.valueOf(p.get("contentSequence")), p.get("contentType"), readAll(exchange.getRequestBody()));
            return null;
        case "updateEdmsDocumentContent":
            d = doc(p);
            content(d, p);
            putContent(d, Integer.valueOf(p.get("contentSequence")), p.get("contentType"), readAll(exchange.getRequestBody()));
            return null;
        case "readEdmsDocumentContent":
            return content(doc(p), p);
        case "getListEdmsDocumentContent":
            return new ArrayList<EDocumentContent>(doc(p).contents.values());
        case "deleteEdmsDocumentContent":
            d = doc(p);
            content(d, p);
            d.contents.remove(Integer.valueOf(p.get("contentSequence")));
            d.sections.remove(Integer.valueOf(p.get("contentSequence")));
            return null;

        case "createEdmsDocumentContentSection":
            d = doc(p);
            content(d, p);
            putSection(d, Integer.valueOf(p.get("contentSequence")), p.get("eSectionStartingPage"), p.get("eSectionType"), p.get("eSectionPagesQty"));
            return null;
        case "getEdmsDocumentContentSection":
            return section(p);
        case "getlistEdmsDocumentContentSection":
            return new ArrayList<EDocumentContentSection>(sections(p).values());
        case "deleteEdmsDocumentContentSection":
            sections(p).remove(section(p).getESectionStartingPag());
            return null;

        case "getEDocPdf":
            d = doc(p);
            pdfs = pdfs(d);
            if (pdfs.isEmpty())
                throw new IllegalArgumentException("EdmsDocument " + d.key + " has no PDF content");
            return pdfs.get(0);
        case "getEFolderPdf":
            pdfs = new ArrayList<byte[]>();
            for (Doc each : docs.values())
                if (each.folder.equals(folder))
                    pdfs.addAll(pdfs(each));
            if (pdfs.isEmpty())
                throw new IllegalArgumentException("EdmsFolder " + folder + " has no PDF content");
            return merge(pdfs);
        case "renderEDocContent":
            return content(doc(p), p).getContentData();
        case "getUrlToRenderEDocPdf":
            return url + "getEDocPdf?" + docQuery(doc(p));
        case "getUrlToRenderEDocContent":
            d = doc(p);
            return url + "renderEDocContent?" + docQuery(d) + "&contentSequence=" + content(d, p).getContentSequence();
        case "getUrlToRenderEFolderPdf":
            return url + "getEFolderPdf?folderSequence=" + p.get("folderSequence") + "&folderSeries=" + p.get("folderSeries") + "&folderNumber=" + p.get("folderNumber");

        case "getlistEdmsPossibleTransitionType":
            d = doc(p);
            ArrayList<String> possible = new ArrayList<String>();
            for (Map.Entry<String, Transition> each : transitions.entrySet())
                if (each.getValue().from.equals(d.state))
                    possible.add(each.getKey());
            return codes(possible);
        case "isEdmsTransitionTriggeringCaptureCertification":
            doc(p);
            return transition(p).certifies;
        case "isEdmsTransitionTriggeringCaptureUncertification":
            doc(p);
            return transition(p).uncertifies;
        case "newEdmsTransition":
            d = doc(p);
            t = transition(p);
            if (!t.from.equals(d.state))
                throw new IllegalArgumentException("Invalid life cycle state for EdmsDocument:" + d.state);
            d.state = t.to;
            return d.state;

        case "getlistEdmsStatusType":
            return codes(states);
        case "getEdmsTransitionTypeList":
            return codes(transitions.keySet());
        case "getlistEdmsSectionType":
            return codes(sectionTypes.keySet());
        case "getEdmsPossibleESectionTypeList":
            possible = new ArrayList<String>();
            for (Map.Entry<String, List<String>> each : sectionTypes.entrySet())
                if (each.getValue().contains(p.get("eDocType")))
                    possible.add(each.getKey());
            return codes(possible);
        case "getlistEdmsDocumentType":
        case "getlistEdmsFolderSequence":
        case "getlistEdmsDocumentSequence":
            Set<String> distinct = new LinkedHashSet<String>();
            for (Doc each : docs.values())
                distinct.add(call.endsWith("DocumentType") ? each.meta.getDocType()
                        : call.endsWith("FolderSequence") ? each.meta.getFolderSequence().toString()
                        : each.meta.getDocSequence().toString());
            return codes(distinct);
        default:
            throw new IllegalArgumentException("Unknown call " + call);
        }
    }

    private Doc doc(Map<String, String> p) {
        String key = p.get("docSequence") + "/" + p.get("docSeries") + "/" + p.get("docNumber");
        Doc d = docs.get(key);
        if (d == null)
            throw new IllegalArgumentException("Unknown EdmsDocument " + key);
        return d;
    }

    private EDocument meta(Doc d) {
        d.meta.setHasContent(!d.contents.isEmpty());
        return d.meta;
    }

    private EDocumentContent content(Doc d, Map<String, String> p) {
        EDocumentContent c = d.contents.get(Integer.valueOf(p.get("contentSequence")));
        if (c == null)
            throw new IllegalArgumentException("Unknown EdmsDocumentContent " + p.get("contentSequence") + " of EdmsDocument " + d.key);
        return c;
    }

    private TreeMap<Long, EDocumentContentSection> sections(Map<String, String> p) {
        Doc d = doc(p);
        content(d, p);
        return d.sections.get(Integer.valueOf(p.get("contentSequence")));
    }

    private EDocumentContentSection section(Map<String, String> p) {
        EDocumentContentSection s = sections(p).get(Long.valueOf(p.get("eSectionStartingPage")));
        if (s == null)
            throw new IllegalArgumentException("Unknown EdmsDocumentContentSection at page " + p.get("eSectionStartingPage"));
        return s;
    }

    private Transition transition(Map<String, String> p) {
        Transition t = transitions.get(p.get("transitionType"));
        if (t == null)
            throw new IllegalArgumentException("Unknown transition type " + p.get("transitionType"));
        return t;
    }

    private void putContent(Doc d, Integer sequence, String type, byte[] data) {
        EDocumentContent c = new EDocumentContent();
        c.setDocSequence(d.meta.getDocSequence());
        c.setDocSeries(d.meta.getDocSeries());
        c.setDocNumber(d.meta.getDocNumber());
        c.setContentSequence(sequence.longValue());
        c.setContentType(type);
        c.setContentData(data);
        d.contents.put(sequence, c);
        if (!d.sections.containsKey(sequence))
            d.sections.put(sequence, new TreeMap<Long, EDocumentContentSection>());
    }

    private void putSection(Doc d, Integer contentSequence, String startingPage, String type, String pagesQty) {
        EDocumentContentSection s = new EDocumentContentSection();
        s.setESectionStartingPag(Long.valueOf(startingPage));
        s.setESectionType(type);
        s.setESectionPagesQty(Long.valueOf(pagesQty));
        d.sections.get(contentSequence).put(s.getESectionStartingPag(), s);
    }

    private static List<byte[]> pdfs(Doc d) {
        List<byte[]> pdfs = new ArrayList<byte[]>();
        for (EDocumentContent c : d.contents.values())
            if ("PDF".equalsIgnoreCase(c.getContentType()))
                pdfs.add(c.getContentData());
        return pdfs;
    }

    private static String docQuery(Doc d) {
        return "docSequence=" + d.meta.getDocSequence() + "&docSeries=" + d.meta.getDocSeries() + "&docNumber=" + d.meta.getDocNumber();
    }

    /** The PDFs as one PDF, merged with PDFBox. */
    private static byte[] merge(List<byte[]> pdfs) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (byte[] pdf : pdfs)
            merger.addSource(new ByteArrayInputStream(pdf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        return out.toByteArray();
    }

    private static ArrayList<ECode> codes(Collection<String> values) {
        ArrayList<ECode> codes = new ArrayList<ECode>();
        for (String value : values) {
            ECode code = new ECode();
            code.setCode(value);
            codes.add(code);
        }
        return codes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int read;
        while ((read = in.read(buff)) > 0)
            out.write(buff, 0, read);
        in.close();
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        EdmsServerStub stub = new EdmsServerStub(new File(args.length > 1 ? args[1] : "stubs/edms-data.txt"));
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("EDMS server stand-in on http://localhost:" + port + ROOT);
    }
}
