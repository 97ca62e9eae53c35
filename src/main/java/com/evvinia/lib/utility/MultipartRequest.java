/*
 * Streams a multipart/form-data POST body onto an HttpURLConnection. The constructor sets the
 * request up and opens the output stream at once, so addField and addFile can then write
 * boundary-delimited parts in any order. finish writes the closing boundary and closes the stream,
 * and it has to be called before the response is read. Every part and the end marker share the one
 * boundary made in the constructor from the current time in milliseconds.
 */
package com.evvinia.lib.utility;

import app.file.StorageFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class MultipartRequest {
    public HttpURLConnection connection;
    private OutputStream outputStream;
    private DataOutputStream dataStream;
    private String boundary = "";

    public MultipartRequest(HttpURLConnection connection)
            throws Exception {
        this.connection = connection;
        // Each part opens with "--" plus this boundary, and finish ends the body with "--" plus
        // the boundary plus "--", matching the Content-Type header set below.
        boundary = "===" + System.currentTimeMillis() + "===";

        this.connection.setDefaultUseCaches(false);
        this.connection.setUseCaches(false);
        this.connection.setInstanceFollowRedirects(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setRequestMethod("POST");
        this.connection.setRequestProperty("Connection", "Keep-Alive");
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);

        // Getting the output stream connects the request, so every request property has to be set
        // above this line.
        outputStream = this.connection.getOutputStream();
        dataStream = new DataOutputStream(outputStream);
    }

    public void addField(String name, String value)
            throws Exception {
        dataStream.writeBytes("--" + this.boundary);
        dataStream.writeBytes("\r\n");
        dataStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
        dataStream.writeBytes("\r\n");
        dataStream.writeBytes("Content-Type: text/plain;");
        dataStream.writeBytes("\r\n");
        dataStream.writeBytes("\r\n");
        // writeBytes keeps only the low eight bits of each char, so a name or value comes out
        // intact only when all its chars are below 256.
        dataStream.writeBytes(value);
        dataStream.writeBytes("\r\n");
        dataStream.flush();
    }

    public void addFile(String name, StorageFile file)
            throws Exception {
        String filename = file.getName();
        dataStream.writeBytes("--" + this.boundary);
        dataStream.writeBytes("\r\n");
        dataStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"");
        dataStream.writeBytes("\r\n");

        String type = URLConnection.guessContentTypeFromName(filename);
        dataStream.writeBytes("Content-Type: " + type);
        dataStream.writeBytes("\r\n");

        dataStream.writeBytes("Content-Transfer-Encoding: binary");
        dataStream.writeBytes("\r\n");

        dataStream.writeBytes("\r\n");
        dataStream.flush();
        outputStream.flush();

        InputStream is = file.openInputStream();
        byte[] tmp = new byte[4096];
        int len = 0;
        // Copies the file bytes in 4 KB chunks until read reports no more data.
        while ((len = is.read(tmp)) > 0) {
            dataStream.write(tmp, 0, len);
        }
        dataStream.flush();
        outputStream.flush();
        is.close();
        // The CRLF ends the binary part, so the next boundary starts on its own line.
        dataStream.writeBytes("\r\n");
        dataStream.flush();
    }

    public void finish() throws IOException {
        dataStream.writeBytes("--" + this.boundary + "--");
        dataStream.writeBytes("\r\n");
        dataStream.flush();
        // Closing the data stream also closes the connection's output stream, which completes the
        // request body.
        dataStream.close();
    }
}
