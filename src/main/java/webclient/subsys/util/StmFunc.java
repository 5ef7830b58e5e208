/*
 * Static helpers that read an input stream to its end into bytes or a string, and serialize a DOM
 * document to bytes or a string through an identity Transformer. The stream methods all drain
 * through stmTryCopyFrom; the document methods go through saveDocument, and both fall back to
 * GB2312 when no encoding is given.
 */
package webclient.subsys.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

/**
 * 输入/输出流操作
 */
public class StmFunc
{
	private static final int BUF_SIZE = 65536;

	/**
	 * 从输入流中读取全部内容
	 * 等价于String(stm2bytes(in), charsetName)
	 */
	public static final String stm2Str(InputStream in, String charsetName) throws IOException
	{
		return new String(stm2bytes(in), charsetName);
	}

	public static final byte[] stm2bytes(InputStream in) throws IOException
	{
		// available() is only a sizing hint for the initial buffer; when it reports 0, 5120 bytes
		// are reserved and the buffer grows as needed.
		int available = in.available();
		if(available <= 0) available = 5120; //5K(1K=1024B)

		ByteArrayOutputStream out = new ByteArrayOutputStream(available);
		stmTryCopyFrom(in, out);
		return out.toByteArray();
	}

	//把in中数据拷贝到out中去，返回拷贝字节数
	public static final int stmTryCopyFrom(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[BUF_SIZE];
		int sz = 0;
		// Reads in 64 KB chunks until read returns -1, so it blocks until the stream ends.
		for(int r; (r = in.read(buf)) != -1;)
		{
			sz += r;
			out.write(buf, 0, r);
		}
		return sz;
	}

	public static final String document2str(org.w3c.dom.Document doc, String encoding) throws Exception
	{
		byte[] b = document2bytes(doc, encoding);
		// Uses the same GB2312 fallback saveDocument applies, so the bytes are decoded in the
		// charset they were written in.
		return new String(b, CommonFunc.isNull(encoding) ? "GB2312" : encoding);
	}

	public static final byte[] document2bytes(org.w3c.dom.Document doc, String encoding) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(16384);
		javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(buf);
		saveDocument(doc, result, encoding, true);
		return buf.toByteArray();
	}

	private static void saveDocument(Document doc,
									 javax.xml.transform.Result result,
									 String encoding,
									 boolean indent) throws
						   javax.xml.transform.TransformerConfigurationException,
						   javax.xml.transform.TransformerFactoryConfigurationError,
						   javax.xml.transform.TransformerException
	{
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		// Changing only encoding and indent on the transformer's current properties keeps its
		// other output defaults.
		Properties properties = tf.getOutputProperties();
		if (encoding == null || encoding.length() == 0)
			encoding = "GB2312";
		properties.setProperty("encoding", encoding);
		properties.setProperty("indent", indent?"yes": "no");
		tf.setOutputProperties(properties);
		DOMSource xmlSource = new DOMSource(doc);
		tf.transform(xmlSource, result);
	}

}
