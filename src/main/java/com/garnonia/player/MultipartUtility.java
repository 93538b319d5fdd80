/*
 * Builds a multipart/form-data POST body directly on an HttpURLConnection's output stream as the
 * caller adds parts, then reads the reply. The constructor opens the connection and its output
 * stream immediately, so each addFormField or addFilePart call writes at once, in call order.
 * finish must come last: it writes the closing boundary and closes the stream. The one charset
 * given to the constructor encodes every text part and decodes the response.
 */
package com.garnonia.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Sends form fields and files to a server as a multipart/form-data POST
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * The boundary is built from the current time in milliseconds. The same value goes into the
     * Content-Type header and before every part.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility( String requestURL, String charset ) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL( requestURL ).openConnection();
        httpConn.setUseCaches( false );
        httpConn.setDoOutput( true );
        httpConn.setDoInput( true );
        httpConn.setRequestMethod( "POST" );
        httpConn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
        // Opening the output stream starts the request body, so every connection setting above has
        // to come before it.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField( String name, String value ) throws IOException {
        write( "--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED +
                "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED +
                value + LINE_FEED );
    }

    public void addFilePart( String fieldName, File uploadFile ) throws IOException {
        write( "--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED +
                "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED );
        // File bytes are copied raw, with no charset conversion, unlike the header text around
        // them.
        try ( InputStream inputStream = new FileInputStream( uploadFile ) ) {
            copy( inputStream, outputStream );
        }
        write( LINE_FEED );
    }

    // ends the request and returns the server's response; an error status throws, so the caller keeps its file
    public String finish() throws IOException {
        // The closing delimiter is the boundary followed by two hyphens, which marks the end of
        // the body.
        write( "--" + boundary + "--" + LINE_FEED );
        outputStream.close();

        // getResponseCode waits for the server's reply. Any status of 400 or above is treated as a
        // failure.
        int status = httpConn.getResponseCode();
        try {
            if ( status >= HttpURLConnection.HTTP_BAD_REQUEST ) {
                throw new IOException( "Server returned status: " + status );
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try ( InputStream inputStream = httpConn.getInputStream() ) {
                copy( inputStream, response );
            }
            return response.toString( charset );
        } finally {
            httpConn.disconnect();
        }
    }

    private void write( String text ) throws IOException {
        outputStream.write( text.getBytes( charset ) );
    }

    private static void copy( InputStream in, OutputStream out ) throws IOException {
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, and only the n bytes actually read are written.
        for ( int n; ( n = in.read( buffer ) ) != -1; ) {
            out.write( buffer, 0, n );
        }
    }
}
