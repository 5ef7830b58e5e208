/*
 * Reads a whole file into a byte array and makes sure a directory path ends with the platform file
 * separator. Both file2buf overloads end in the File version, which gives null instead of throwing
 * when there is nothing to read.
 */
package webclient.esen.util.sso.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileFunc {

    public static byte[] file2buf(String fn) throws IOException {
        if (fn == null || fn.length() == 0) {
            return null;
        }
        File fobj = new File(fn);
        return file2buf(fobj);
    }

    /**
     * @param fobj  File
     * @return byte[]
     */
    public static byte[] file2buf(File fobj) throws IOException {
        // A null File, a missing path or a directory gives null, so callers must check for null
        // rather than catch an exception.
        if (fobj == null || (!fobj.exists())
                || (!fobj.isFile())) {
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(fobj);
            // The buffer is sized from the byte count the stream reports as available when it is
            // opened, and one read fills it.
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            return buf;
        } catch (FileNotFoundException ex) {
            // A FileNotFoundException, for example when the file is gone between the exists check
            // and the open, is logged and gives null; other IOExceptions reach the caller.
            Logger.getLogger(FileFunc.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     *<pre>
     * 保证一个路径的最后一个字符是文件分割符
     *</pre>
     * @param s String
     * @return String
     */
    public static String includePathSeparator(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        // Example on Unix: "/opt/app" becomes "/opt/app/", while "/opt/app/" is returned
        // unchanged; null and "" are returned as they are.
        if (s.charAt(s.length() - 1) != File.separatorChar) {
            s += File.separatorChar;
        }
        return s;
    }

}
