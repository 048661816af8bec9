/*
 * Captures a response body in memory instead of sending it to the client: the writer and the
 * output stream handed out both write into one shared ByteArrayOutputStream. Callers let the
 * servlet write through this wrapper, then call getContent to read the buffered bytes back as
 * text. Nothing written here reaches the wrapped response unless the caller copies it there.
 */
package bap.pp.filter.wrapper.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 输出响应流
 */
public class SystemResponseWrapper extends HttpServletResponseWrapper {

    private PrintWriter capturingWriter;
    private CapturingOutputStream capturingStream;
    private ByteArrayOutputStream output;


    public SystemResponseWrapper(HttpServletResponse response) {
        super(response);
        output = new ByteArrayOutputStream();
        capturingStream = new CapturingOutputStream(output);
        capturingWriter = new CapturingWriter(output);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        capturingWriter.close();
        capturingStream.close();
        output.close();
    }

    /**
     * 获取response 值
     */
    public String getContent(String serverName) {
        try {
            // The writer encodes characters through its own buffering, so it must be flushed
            // before the bytes are read, or recent writer output would be missing.
            capturingWriter.flush();
            capturingStream.flush();
            ByteArrayOutputStream baos = capturingStream.getBuffer();
            String result = null;
            // 按应用服务器类型解码
            if(serverName.indexOf("tomcat")>-1){
                result = baos.toString();
            }else if(serverName.indexOf("weblogic")>-1){
                result = baos.toString("UTF-8");
            }else{
                result = baos.toString();
            }
            return result.trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "UnsupportedEncoding";
        }
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return capturingWriter;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return capturingStream;
    }

    public void close() throws IOException {
        capturingWriter.close();
        capturingStream.close();
        output.close();
    }

    private class CapturingOutputStream extends ServletOutputStream {

        ByteArrayOutputStream buffer;

        public CapturingOutputStream(ByteArrayOutputStream buffer) {
            super();
            this.buffer = buffer;
        }

        public void write(int b) throws IOException {
            buffer.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            buffer.write(b, off, len);
        }

        public ByteArrayOutputStream getBuffer() {
            return buffer;
        }

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public void setWriteListener(WriteListener listener) {
		}

    }

    private class CapturingWriter extends PrintWriter {

        ByteArrayOutputStream buffer;

        public CapturingWriter(ByteArrayOutputStream buffer) {
            // Characters are encoded with the platform default charset into the same buffer the
            // stream uses, so mixed writer and stream output interleaves in call order once
            // flushed.
            super(buffer);
            this.buffer = buffer;
        }

        public ByteArrayOutputStream getBuffer() {
            return buffer;
        }
    }

}
