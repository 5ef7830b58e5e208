/*
 * Compiles Java source handed in as a string at run time and keeps one instance for each class
 * name. getInstance writes the source to the working directory, compiles it there with the system
 * Java compiler using the static classpath, reads the class bytes back through findClass, and
 * creates and caches an instance. The classpath and the instance cache are static, so every loader
 * shares them, and setClassPath must run before a compile for it to take effect. The source and
 * class files are only marked for deletion when the JVM exits.
 */
package webclient.esen.util.sso.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

/**
 * 运行时保存一段Java代码，加载其class文件并缓存生成的实例
 */
public class SSOClassLoader extends ClassLoader {

    /**
     * A ";" separated classpath shared by all loaders; when it is empty, compile leaves out the
     * -classpath option.
     */
    private static String classpath = "";
    /**
     * Once a name is stored here, later getInstance calls return the cached object and ignore any
     * new source text.
     */
    private static Map instanceStorage = new HashMap();//key=classname;value=instance
    /**
     * The one class name this loader defines itself; findClass hands every other name on.
     */
    private String className;

    /**
     * set classpath
     * @param value path
     */
    public final static synchronized void setClassPath(String value) {
        setClassPath(value, true);
    }

    /**
     * set classpath
     * @param value path
     * @param   expandJars    expand jars in path
     */
    public final static synchronized void setClassPath(String value, boolean expandJars) {
        // With expansion, each directory entry is followed by its .jar files, e.g. "lib" holding
        // a.jar gives "lib;/abs/lib/a.jar;".
        if (expandJars) {
            classpath = ClassPathFunc.expandClasspath(value);
        } else {
            classpath = value;
        }
    }

    /**
     *
     * @return string
     */
    public final static synchronized String getClassPath() {
        return classpath;
    }

    /**
     * Source files and class files both go to the JVM working directory, so compile and
     * loadClassData look in the same place.
     */
    public String getJavaDir() {
        return System.getProperty("user.dir");
    }

    public String getClassDir() {
        return System.getProperty("user.dir"); // 返回当前工作目录
    }

    public Object getInstance(String className, String javaCode) throws Exception {
        // A cached class returns at once, with no source written and no compile run.
        if (instanceStorage.get(className) != null) {
            return instanceStorage.get(className);
        } else {
            // Set before findClass, which defines the class only when the name equals this field.
            this.className = className;
            File source = createSourceFile(className, javaCode); // 首先将源码存入本地代码文件
            compile(source);
            // Calling findClass directly skips the parent-first lookup of loadClass, so the fresh
            // class file is the one defined.
            Class cls = findClass(className); // 这个方法是去重写父类的！

            // This needs an accessible no-argument constructor; if it throws, nothing is cached.
            Object ins = cls.newInstance(); // 生成此类的一个实例
            instanceStorage.put(className, ins);
            source.deleteOnExit();// 当JVM退出时删除指定文件
            // Both this path and loadClassData expect className to be a simple name of a class
            // without a package, because javac -d puts packaged classes in subdirectories.
            File classFile = new File(getClassDir() + File.separator + className
                    + ".class");// 这个通过源码生成的class文件
            classFile.deleteOnExit(); /// 当JVM退出时删除指定文件

            return ins;
        }
    }

    public Class findClass(String name) throws ClassNotFoundException {
        // A missing class file makes loadClassData return null, which becomes a
        // ClassNotFoundException.
        if (name.equals(this.className)) {
            byte[] b;
            try {
                b = loadClassData(name);
                if (b == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, b, 0, b.length);
            } catch (IOException ex) {
                // After an IOException is logged, control falls through to the context class
                // loader.
                Logger.getLogger(SSOClassLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Every other name, including the types the compiled source refers to, goes to the current
        // thread's context class loader.
        return Thread.currentThread().getContextClassLoader().loadClass(name);
    }

    // 将类的class文件加入到byte数组中,作为defineClass方法参数使用
    private byte[] loadClassData(String name) throws IOException {
        // Builds the path as "<class dir>/<name>.class", so it gets null when no such file exists.
        return FileFunc.file2buf(this.getClassDir() + File.separator + name + ".class");
    }

    // 组装编译参数并调用编译器(javax.tools)，class文件生成在getClassDir()下
    private void compile(File javaSource) throws Exception {
        String[] args;
        // Reads the static classpath. An empty value leaves out the -classpath pair. The ";"
        // separated classpath is handed to javac with this platform's separator.
        String classpath = this.getClassPath();
        if (classpath != null && classpath.length() > 0) {
            args = new String[]{"-d", this.getClassDir(), "-classpath",
                classpath.replace(";", File.pathSeparator), this.getJavaDir() + File.separator + javaSource.getName()};
        } else {
            args = new String[]{"-d", this.getClassDir(),
                this.getJavaDir() + File.separator + javaSource.getName()};
        }
        // Null streams send the compiler's input and output to System.in, System.out and
        // System.err; a nonzero result means the compile failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new Exception("编译失败：" + javaSource.getName());
        }
    }

    private File createSourceFile(String className, String javaCode) throws IOException {
        // The file is named after the class so that javac accepts a public class of that name; an
        // existing file is overwritten.
        File file = new File(this.getJavaDir() + File.separator + className + ".java");
        PrintWriter out = new PrintWriter(new FileOutputStream(file));
        out.println(javaCode);
        out.flush();
        out.close();
        return file;
    }
}
