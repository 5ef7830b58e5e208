/*
 * Contract for supplying a parsed XML configuration document; implementations may throw any
 * exception.
 */
package webclient.esen.util.sso;

import org.w3c.dom.Document;

public interface ConfigReader {

	public Document readConfigXml() throws Exception ;
	
}
