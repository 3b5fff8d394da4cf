/*
 * Thread that starts itself on construction and copies each byte from the input stream to the
 * output stream, dropping bytes when the output is null; it ends at end of stream and exits the
 * program on an IOException.
 */
package talmevex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read input stream and write to output stream.
 */
public class ReadStreamThread extends Thread {
	DataInputStream in;
	OutputStream out;

	static void error(String str){
		System.err.println("UpdateDir: "+str);
		System.exit(0);
	}

	public ReadStreamThread ( InputStream inStream, OutputStream outStream){
		in=new DataInputStream(inStream);
		out=outStream;
		this.start();
	}

	public void run(){
		while(true){
			int c;
			try {
				while(((c=in.read())>=0)){
					if(out!=null) out.write(c);
				}
				return;
			} catch (IOException e) {
				error("IOException "+e);
			}
		}
	}
}
