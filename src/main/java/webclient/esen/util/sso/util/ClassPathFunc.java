package webclient.esen.util.sso.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class ClassPathFunc {

    /**
     * @param value path1;path2;...
     * @return the expand path string
     */
    public static String expandClasspath(String value) {
        // Splits on ";", appends the jars found in each directory, then joins again. Example:
        // "a;b" where directory a holds x.jar gives "a;b;" followed by the absolute path of
        // a/x.jar and ";".
        List classpaths = getClasspathList(value);
        expandClasspathList(classpaths);
        return getClasspathStr(classpaths);
    }

    /**
     *
     * @param value path1;path2;...
     * @return the paths in the string
     */
    private static List getClasspathList(String value) {
        List classpaths = new ArrayList();
        // A null value gives an empty list, so expandClasspath(null) returns "". StringTokenizer
        // skips empty tokens, so "a;;b" yields two entries.
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, ";");
            while (st.hasMoreTokens()) {
                classpaths.add(st.nextToken());
            }
        }
        return classpaths;
    }

    /**
     * get the JAR list from these paths and add them to the path list
     *
     * @param classpaths
     */
    private static void expandClasspathList(List classpaths) {
        // size() is re-read on each pass, so the jar paths appended here are visited too. They are
        // files, so getJarList returns nothing for them.
        for (int i = 0; i < classpaths.size(); i++) {
            List jarList = getJarList((String) classpaths.get(i));
            for (int j = 0; j < jarList.size(); j++) {
                classpaths.add(jarList.get(j));
            }
        }
    }

    private static List getJarList(String filename) {
        File jarFolder = new File(filename);
        List jarList = new ArrayList();
        // Missing paths and plain files add nothing. Only names ending in ".jar" count, and the
        // match is case-sensitive.
        if (jarFolder.exists() && jarFolder.isDirectory()) {
            //process jar file
            File[] jars = jarFolder.listFiles();
            for (int i = 0; i < jars.length; i++) {
                if (jars[i].getName().endsWith(".jar")) {
                    jarList.add(jars[i].getAbsolutePath());
                }
            }

        }
        return jarList;
    }

    private static String getClasspathStr(List classpaths) {
        StringBuffer classpathStr = new StringBuffer(200);
        // Every entry, the last one included, is followed by ";".
        for (int i = 0; i < classpaths.size(); i++) {
            classpathStr.append((String) classpaths.get(i));
            classpathStr.append(";");
        }
        return classpathStr.toString();
    }

    /**
     * get the full class path separate by ";" from a servlet context
     *
     * @param servlet
     * @return the servlet's full class path
     */
    public static String getFullClassPath(ServletContext servlet) {
        String servletRealPath = null;
        try {
            // getRealPath gives null when the container cannot map the context to a directory on
            // disk. That case takes the reflection branch below.
            servletRealPath = servlet.getRealPath("/");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String servletFullClassPath = null;
        try {
            if (servletRealPath != null) {
                //the web application has a real path: collect WEB-INF/lib files and WEB-INF/classes
                String webinfpath = FileFunc.includePathSeparator(
                        servletRealPath)
                        + FileFunc.includePathSeparator("WEB-INF");
                // webinfpath already ends with a separator, so "lib" and "classes" are appended
                // directly.
                String libpath = webinfpath + "lib";
                String classespath = webinfpath + "classes";

                StringBuffer buf = new StringBuffer();
                File lib = new File(libpath);
                if (lib.exists() && lib.isDirectory()) {
                    File[] jars = lib.listFiles();
                    for (int i = 0; i < jars.length; i++) {
                        if (jars[i].isFile()) { //every file in lib, not only .jar
                            buf.append(jars[i].getAbsolutePath());
                            buf.append(';');
                        }
                    }
                }
                // The classes directory comes last and has no trailing ";".
                buf.append(classespath);
                servletFullClassPath = buf.toString();
            } else {
                //run in Weblogic servlet container
                //now servlet method is of the interface "ServletContext",
                //so it can not call the dymanic method "getFullClasspath",
                //we can call it via reflection.
                Class cls = servlet.getClass();
                // Only an exact class-name match is tried. For any other container the result
                // stays null.
                if (cls.getName().equals("weblogic.servlet.internal.WebAppServletContext")) {
                    Method getFullClasspath = cls.getMethod("getFullClasspath", null);
                    servletFullClassPath = (String) getFullClasspath.invoke(servlet, null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null if neither branch produced a path or an exception was printed.
        return servletFullClassPath;
    }
}
