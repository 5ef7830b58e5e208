/*
 * Helpers that read a stream to its end and turn a DOM Document into XML text or bytes. stm2Str
 * decodes what stm2bytes collects, and stm2bytes copies through stmTryCopyFrom in fixed chunks
 * until end of stream. document2str and document2bytes both go through saveDocument, which
 * serializes with an identity Transformer into memory using the given encoding, GB2312 when none
 * is given, and always indented. None of these methods closes the streams it is handed.
 */
package webclient.esen.util.sso.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class StmFunc {

    /**
     * Chunk size of each read in stmTryCopyFrom, 64 KiB.
     */
    private final static int BUF_SIZE = 65536;

    public final static String stm2Str(InputStream in, String charsetName)
            throws IOException {
        // An unknown charset name causes an UnsupportedEncodingException.
        return new String(stm2bytes(in), charsetName);
    }

    public final static byte[] stm2bytes(InputStream in) throws IOException {
        // available() is used only as the starting capacity; when it is zero or negative the
        // buffer starts at 5120 bytes, and it grows as needed in either case.
        int available = in.available();
        if (available <= 0) {
            available = 1024 * 5;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(available);
        stmTryCopyFrom(in, out);
        return out.toByteArray();
    }

    public final static int stmTryCopyFrom(InputStream in, OutputStream out) throws IOException {
        int sz = 0;
        int r;

        byte[] buf = new byte[BUF_SIZE];

        // A read may return fewer bytes than the buffer holds; only r bytes are written each time,
        // so a 70000 byte stream could arrive as 65536 and then 4464.
        while ((r = in.read(buf)) != -1) {
            sz += r;
            out.write(buf, 0, r);
        }
        // The total bytes copied; the input stream is left at its end and open.
        return sz;
    }

    /**
     * Document转换成一段XML字符串
     *
     * @param doc org.w3c.dom.Document
     * @param encoding String
     * @return String
     * @throws Exception
     */
    public static final String document2str(Document doc, String encoding)
            throws Exception {
        // The bytes come out in the encoding saveDocument used, so decoding with that same name
        // gives back the text.
        byte[] b = document2bytes(doc, encoding);
        // saveDocument writes GB2312 for a null or empty encoding
        return new String(b, CommonFunc.isNull(encoding) ? "GB2312" : encoding);
    }

    /**
     * Document转换成一例XML字节数组
     *
     * @param doc Document
     * @param encoding String
     * @return byte[]
     * @throws Exception
     */
    public static final byte[] document2bytes(Document doc, String encoding)
            throws Exception {
        // 16 KiB is only the starting capacity; the buffer grows with the document.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(16 * 1024);
        Result result = new StreamResult(buf);
        // Indentation is always switched on here.
        saveDocument(doc, result, encoding, true);
        return buf.toByteArray();
    }

    /**
     * 将一段XML内容输出到Result
     *
     * @param doc Document 要保存的文档内容
     * @param result Result
     * @param encoding String 文档使用的字符集
     * @param indent boolean 采用缩进的格式
     * @throws TransformerConfigurationException
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     */
    private static void saveDocument(Document doc, Result result, String encoding, boolean indent)
            throws TransformerConfigurationException,
            TransformerFactoryConfigurationError,
            TransformerException {
        // newTransformer() with no stylesheet is an identity transform, which copies the DOM to
        // the result unchanged.
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        Properties properties = tf.getOutputProperties();
        // The chosen encoding is used for the output bytes and also appears in the XML
        // declaration.
        if (encoding == null || encoding.length() == 0) {
            encoding = "GB2312";
        }
        properties.setProperty(OutputKeys.ENCODING, encoding);
        properties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        // getOutputProperties returns a copy, so the changed properties must be set back for them
        // to take effect.
        tf.setOutputProperties(properties);
        Source xmlSource = new DOMSource(doc);

        tf.transform(xmlSource, result);
    }

}
