/*
 * Calls a Nuxeo REST API under /nuxeo/restAPI/ through a shared commons HttpClient. connect must
 * run first: it stores the host and port that every request URL is built from and puts the
 * credentials on a fresh client. The two GET methods return either XStream-decoded objects or raw
 * bytes, and doPostMethod uploads a stream. All three find server error replies by searching the
 * body text and raise IpasEdmsException with the message taken out by getErrorMsg.
 */
package org.dalritix.edms.client;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.garremex.nuxeo.edmsapi.IpasEdmsException;

public class NxClient
{
	/**
	 * When true, GET requests retry up to three times, but never a request that was already sent
	 * in full. POST never gets a retry handler.
	 */
	boolean retryHandlerEnabled = true;
	/**
	 * Replaced in connect, so the client built by the constructor carries no credentials.
	 */
	HttpClient client;
	String nuxeoHost;
	int nuxeoPort;
	XStream xstream;
	/** How the server's error replies begin; the message attribute follows. */
	private static final String ERROR_START = "<error message=";
	
    public NxClient()
    {
    	// Deserialization is limited to classes in the edmsapi package. Any reply naming another
    	// type fails in fromXML.
    	xstream 	= new XStream();
    	xstream.allowTypesByWildcard(new String[] {"org.garremex.nuxeo.edmsapi.*"});
    	client 		= new HttpClient();
    }

    
    /**
     * Sets up credentials and checks that the Nuxeo server answers.
     * @throws IpasEdmsException if the server does not respond with 200
     */
    public boolean connect(String host, int port, String user, String pwd)
		throws IpasEdmsException
    {
    	nuxeoHost = host;
    	nuxeoPort = port;
    	
        // A new client drops any credentials and timeout set by an earlier connect.
        client = new HttpClient();
        Credentials defaultcreds = new UsernamePasswordCredentials(user, pwd);
        // The credentials apply only to this host and port, for any realm. Requests elsewhere get
        // no authentication.
        client.getState().setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM), defaultcreds);
        
        List authPrefs = new ArrayList(2);
        authPrefs.add(AuthPolicy.DIGEST);
        authPrefs.add(AuthPolicy.BASIC);

        // This will exclude the NTLM authentication scheme
        client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);

        // The 15 second connect timeout stays on the client until doPostMethod sets 30 seconds.
        client.setConnectionTimeout(15000);
        
        String srvUrl = "http://"+nuxeoHost+":"+nuxeoPort+"/nuxeo/restAPI/default/*/browse";
        GetMethod method = new GetMethod(srvUrl);
        method.setDoAuthentication(true);
        method.setFollowRedirects(false);

        if (retryHandlerEnabled)
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

        try {
            // The IpasEdmsException thrown for a non-200 status is caught by the catch below and
            // rewrapped with the same message. Callers therefore see one exception type, whatever
            // went wrong.
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK)
        		throw new IpasEdmsException("Nuxeo server is not responding for the selected configuration"); 
            else
            	return true;
        }
        catch (Exception e) {
        	throw new IpasEdmsException(e.getMessage());
        }        
        finally {
            // Runs on success and on every exception, so the pooled connection is always given
            // back.
            method.releaseConnection();
        }
    }
		

    public Object doGetMethod(String url, Map<String,String> params)
		throws IpasEdmsException
	{
        // Entries with null values are skipped. Only values are URL-encoded, using the platform
        // default charset, and keys are appended as they are. For example {"id":"a b","x":null}
        // gives "id=a+b". The order of parameters follows the map's iteration order.
        StringBuffer parambuff = new StringBuffer();
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
        	String key = ((String)it.next());
        	if (params.get(key) != null) {
	        	if (parambuff.length()>0)
	        		parambuff.append("&");
	            parambuff.append(key + "=" + URLEncoder.encode(params.get(key)));
        	}
        }

        String srvUrl = "http://"+nuxeoHost+":"+nuxeoPort+"/nuxeo/restAPI/"+url;
        if (parambuff.length()>0)
        	srvUrl += "?"+parambuff.toString();

        GetMethod method = new GetMethod(srvUrl);
        method.setFollowRedirects(false);
        if (retryHandlerEnabled)
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

        try {
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
        		throw new IpasEdmsException("Http error"+ method.getStatusLine().toString());
            }

            byte[] responseBody = method.getResponseBody();
            // The body is decoded with the platform default charset before the error search and
            // XML parsing.
            String strResult = new String(responseBody);
            // Any reply containing the error prefix anywhere is treated as a failure, even one
            // inside otherwise valid XML.
            if (strResult.contains(ERROR_START))
                throw new IpasEdmsException(NxClient.getErrorMsg(strResult));
            
            // The result is whatever object the XML describes, so callers cast it to the type they
            // expect.
            return xstream.fromXML(strResult);
        }
        catch (HttpException e) {
            throw new IpasEdmsException("Fatal protocol violation:"+e.getMessage());
        }
        catch (IOException e) {
            throw new IpasEdmsException("IO error:"+e.getMessage());
        }
        finally {
            method.releaseConnection();
        }
    }

    public byte[] doGetAsContentMethod(String url, Map<String,String> params)
		throws IpasEdmsException
	{
        StringBuffer parambuff = new StringBuffer();
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
        	String key = ((String)it.next());
        	if (params.get(key) != null) {
	        	if (parambuff.length()>0)
	        		parambuff.append("&");
	            parambuff.append(key + "=" + URLEncoder.encode(params.get(key)));
        	}
        }

        String srvUrl = "http://"+nuxeoHost+":"+nuxeoPort+"/nuxeo/restAPI/"+url;
        if (parambuff.length()>0)
        	srvUrl += "?"+parambuff.toString();

        GetMethod method = new GetMethod(srvUrl);
        method.setFollowRedirects(false);
        if (retryHandlerEnabled)
            method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

        try {
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
        		throw new IpasEdmsException("Http error"+method.getStatusLine().toString());
            }

            // The stream is copied in 1024-byte chunks until read returns zero or less. The whole
            // body is held in memory.
            InputStream istr = method.getResponseBodyAsStream();

    		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int readed=0;
            while ((readed = istr.read(buff,0,buff.length)) > 0) {
            	ostr.write(buff,0,readed);
            }
            ostr.close();
            istr.close();
            
            byte[] content = ostr.toByteArray();
            // The text form is used only for the error check; the caller gets the unchanged bytes.
            String strResult = new String(content);
            if (strResult.contains(ERROR_START))
                throw new IpasEdmsException(NxClient.getErrorMsg(strResult));

            return content;
        }
        catch (HttpException e) {
            throw new IpasEdmsException("Fatal protocol violation:"+e.getMessage());
        }
        catch (IOException e) {
            throw new IpasEdmsException("IO Error:"+e.getMessage());
        }
        finally {
            method.releaseConnection();
        }
    }

    
    public String doPostMethod(String url, Map<String,String> params, InputStream istr, String mtype)
		throws IpasEdmsException
	{
        StringBuffer parambuff = new StringBuffer();
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
        	String key = ((String)it.next());
        	if (params.get(key) != null) {
	        	if (parambuff.length()>0)
	        		parambuff.append("&");
	            parambuff.append(key + "=" + URLEncoder.encode(params.get(key)));
        	}
        }

        String srvUrl = "http://"+nuxeoHost+":"+nuxeoPort+"/nuxeo/restAPI/"+url;
        if (parambuff.length()>0)
        	srvUrl += "?"+parambuff.toString();

        PostMethod method = new PostMethod(srvUrl);
        // mtype must be non-null. Only types ending in "pdf" or "jpg", in any case, get a
        // Content-type header; others are sent without one.
        if (mtype.toLowerCase().endsWith("pdf"))
        	method.setRequestHeader("Content-type", "application/pdf");
        if (mtype.toLowerCase().endsWith("jpg"))
        	method.setRequestHeader("Content-type", "image/jpeg");
        
        // This sets the timeout on the shared client, so it also applies to every later request
        // until connect runs again.
        client.setConnectionTimeout(30000);
        method.setRequestBody(istr);
        
        try {
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK)
        		throw new IpasEdmsException("Http error"+method.getStatusLine().toString());
            byte[] responseBody = method.getResponseBody();
            String strResult = new String(responseBody);
            // This check is looser than in the GET methods: the word "error" in any case anywhere
            // fails the upload. On success the server's reply is discarded and an empty string is
            // returned.
            if (strResult.toLowerCase().contains("error"))
                throw new IpasEdmsException(NxClient.getErrorMsg(strResult));
            else 
            	return "";
        }
        catch (HttpException e) {
            throw new IpasEdmsException("Http error:"+e.getMessage());
        }
        catch (IOException e) {
            throw new IpasEdmsException("IP error:"+e.getMessage());
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Extracts the text of the message attribute from an error response.
     */
    public static String getErrorMsg(String err)
    {
		// Skips the prefix plus one more character, the opening quote, and cuts one character
		// before "/>", the closing quote. For the sample in main, ERROR_START is 15 characters, so
		// the text starts at index 16 and yields "Invalid life cycle state for
		// EdmsDocument:ToBeCertified". Input without the prefix is returned whole.
		int st = err.indexOf(ERROR_START);
		if (st>=0) {
			err = err.substring(st+ERROR_START.length()+1);
			st = err.indexOf("/>");
			if (st>=0)
				err = err.substring(0,st-1);
		}
    	return err;
    }
    
    /**
     * Prints what getErrorMsg extracts from a sample error reply; it needs no server.
     */
    public static void main(String[] args)
    {
    	String str = "<error message=\"Invalid life cycle state for EdmsDocument:ToBeCertified\"/>";
    	System.out.println(NxClient.getErrorMsg(str));
    	
    }
}
