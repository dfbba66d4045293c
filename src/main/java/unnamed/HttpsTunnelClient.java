/*
 * Carries a byte stream over a TLS socket, sending each write as an HTTP POST and reading each
 * reply's body as the next read. connect performs the TLS handshake with host-name checking, and
 * write and read return -1 until it succeeds. sendPost and readResponse share headerBuffer: each
 * POST resets it, and each response appends its header lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * HTTPS tunnel client that relays data via POST requests over SSL.
 */
public final class HttpsTunnelClient {

    Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private boolean connected = false;
    private boolean closed = false;
    private SocketFactory socketFactory;
    private String headerBuffer;

    /**
     * Returns 0 once the handshake completes, -1 on any IO failure including a certificate or host
     * mismatch, -2 if TLS is unavailable and -3 if the context cannot be set up. The default trust
     * and key managers are used.
     */
    public final int connect(String host, int port) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            this.socketFactory = sslContext.getSocketFactory();
            this.socket = this.socketFactory.createSocket(host, port);
            // Reads block for at most two minutes; a timeout surfaces as an
            // InterruptedIOException, which makes readResponse return 0.
            this.socket.setSoTimeout(120000);
            // The certificate must name the host that was asked for.
            SSLParameters sslParameters = ((SSLSocket) this.socket).getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) this.socket).setSSLParameters(sslParameters);
            ((SSLSocket) this.socket).startHandshake();
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            this.connected = true;
            return 0;
        } catch (IOException e) {
            return -1;
        } catch (NoSuchAlgorithmException e) {
            return -2;
        } catch (KeyManagementException e) {
            return -3;
        }
    }

    public final int write(byte[] buf, int offset, int len) {
        if (!this.connected) {
            return -1;
        }
        return sendPost(buf, offset, len);
    }

    public final int read(byte[] buf, int len) {
        if (!this.connected) {
            return -1;
        }
        return readResponse(buf, 0, len);
    }

    /**
     * Reads header lines until a blank line or a status line that is not 200 OK, then reads a body
     * of Content-Length bytes into buf. Returns the body length, or 0 for a non-200 status, a
     * missing or zero length, end of stream or an IO error. Returns -1 if the body would not fit
     * in len.
     */
    private int readResponse(byte[] buf, int offset, int len) {
        boolean headersDone = false;
        int contentLength = -1;
        while (!headersDone) {
            try {
                String line;
                if ((line = this.input.readLine()) != null) {
                    this.headerBuffer = new StringBuffer().append(this.headerBuffer).append(line).toString();
                    if (line.indexOf("HTTP/1.1") >= 0 && line.indexOf("200 OK") == -1) {
                        headersDone = true;
                        contentLength = -1;
                    }
                    if (line.indexOf("Content-Length") >= 0) {
                        String numStr = null;
                        int colonIdx;
                        // The number is taken after the first space, so Content-Length: 42 gives
                        // 42; text that is not a number throws a NumberFormatException, which is
                        // not caught here.
                        if ((colonIdx = line.indexOf(" ")) >= 0) {
                            numStr = line.substring(colonIdx + 1);
                            contentLength = Integer.parseInt(numStr, 10);
                        }
                    }
                    if (line.equals("")) {
                        this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("\n\n").toString();
                        headersDone = true;
                    }
                } else {
                    return 0;
                }
            } catch (InterruptedIOException e) {
                return 0;
            } catch (IOException e) {
                System.out.println(e);
                return 0;
            }
        }
        if (contentLength <= 0) {
            return 0;
        }
        // A body longer than the caller's len is not read.
        if (contentLength > len) {
            return -1;
        }
        try {
            this.input.readFully(buf, offset, contentLength);
            return contentLength;
        } catch (InterruptedIOException e) {
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Sends one POST whose body is len bytes of data and returns 0 on success, not a byte count.
     * Any IO failure disconnects the client, and later sends then return -1.
     */
    private int sendPost(byte[] data, int offset, int len) {
        try {
            if (this.closed) {
                return -1;
            }
            int contentLength = len;
            this.headerBuffer = "";
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("POST /KVMIP HTTP/1.1\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("Content-Type: application/x\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("User-Agent: CP0108 Java Client\r\n").toString();
            // The Host header carries the peer's IP address, not the name given to connect.
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("Host: ").append(this.socket.getInetAddress().getHostAddress()).append("\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("Content-Length: ").append(contentLength).append("\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("Connection: Keep-Alive\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("Cache-Control: no-cache\r\n").toString();
            this.headerBuffer = new StringBuffer().append(this.headerBuffer).append("\r\n").toString();
            // Header text is encoded with the platform default charset.
            this.output.write(this.headerBuffer.getBytes());
            this.output.write(data, offset, len);
            this.output.flush();
            return 0;
        } catch (SocketException e) {
        } catch (IOException e) {
        }
        disconnect();
        return -1;
    }

    /**
     * Closes the streams and then the socket; an exception from one skips the closes after it.
     */
    public final void disconnect() {
        this.closed = true;
        try {
            this.connected = false;
            this.input.close();
            this.output.close();
            this.socket.close();
        } catch (IOException e) {
        }
    }
}
