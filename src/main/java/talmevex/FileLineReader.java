package talmevex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileLineReader {
    int line = 0;
    String fileName = null;
    BufferedReader in = null;
    FileLineReader subReader = null;
    String dirName = null;

    /**
     * Prints the message and ends the whole program with exit status 1, so callers never see a
     * return.
     */
    static void error(String s) {
	System.err.println("FileLineReader: " + s);
	System.exit(1);
    }

    static void debug(String s) {    
    }

    public static void println(String s) {
	System.out.println(s);
    }

    /**
     * These getters report the innermost active include, so messages name the file actually being
     * read.
     */
    public String getDirName() {
	if (subReader != null)
	    return subReader.getDirName();
	return dirName;
    }

    public int getLine() {
	if (subReader != null)
	    return subReader.getLine();
	return line;
    }

    
    public String getFileName() {
	if (subReader != null)
	    return subReader.getFileName();
	return fileName;
    }

    public void close() {
	if (subReader != null) {
	    subReader.close();
	    subReader = null;
	}
	try {
	    if (in != null)
		in.close();
	} catch (IOException e) {
	    error(fileName + " line " + line + " " + e);
	}
    }

    public String getInfo() {
	return "file " + getFileName() + " line " + getLine();
    }

    
    /**
     * Returns the next line, or null at end of input or at a line starting with Ctrl-Z and NUL, and
     * null again on every later call.
     * Lines starting with "//" are skipped but still counted. An include line returns "" and later
     * lines come from the included file; its end also yields "".
     */
    public String readLine() {
	String str = null;
	for (;;) {
	    if (subReader != null) {
		str = subReader.readLine();
		if (str == null) {
		    subReader = null;
		    str = "";
		}
		break;
	    }
	    if (in == null)
		break;
	    try {
		str = in.readLine();
		line++;
		if (str == null) {
		    in.close();
		    in = null;
		    break;
		} else if (str.length() >= 2 && str.charAt(0) == 26 &&
			   str.charAt(1) == 0) { // Ctrl-Z
		    in.close();
		    in = null;
		    str = null;
		    break;
		} else {
		    debug("line " + line + ": " + str);
		}


		if (str.startsWith("//"))
		    continue;
		
		if (str.startsWith("include")) {
		    // Include paths resolve against this file's directory, not the working directory.
		    subReader = new FileLineReader(dirName +
			File.separator +
			ChartWord.changeSeparator(ChartWord.skipWords(str, 1)));
		    str = "";
		}

		break;
	    } catch (IOException e) {
		error(fileName + " line " + line + " " + e);
	    } 
	} 
	return str;
    }

    public FileLineReader(String filename) throws IOException {
	fileName = filename;
	File file = new File(fileName); 
	// Made absolute first so that a bare file name still has a parent directory.
	File dir = new File(file.getAbsolutePath());
	dirName = dir.getParent();
	debug("file " + fileName + " dir " + dirName);
	in = new BufferedReader(new FileReader(file));
    }

    public static void main(String argv[]) {
	try {	
	    FileLineReader fileLineReader = new FileLineReader(argv[0]);
	    String line = null;
	    for (;;) {
		line = fileLineReader.readLine(); 
		if (line == null)
		    break;
		println(line);
	    }
	} catch (IOException e) {
	    error("" + e);
	}
    }

}
