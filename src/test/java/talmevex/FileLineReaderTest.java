package talmevex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A chart-data file printed with comments dropped and include files followed. */
public class FileLineReaderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTheFileWithoutCommentsAndWithIncludes() throws Exception {
        File list = TestSupport.write(tmp.getRoot(), "charts.cfg", "// my charts\nfirst\ninclude sub/a.ecrp\nlast\n");
        TestSupport.write(tmp.getRoot(), "sub/a.ecrp", "// generated\nbegin ChartData\nend\n");
        String out = TestSupport.stdout(() -> FileLineReader.main(new String[] {list.getPath()}));
        assertEquals("first\n\nbegin ChartData\nend\n\nlast\n", out.replace("\r\n", "\n"));
    }

    @Test
    public void theReaderNamesTheIncludedFileAndEndsAtCtrlZNul() throws Exception {
        File list = TestSupport.write(tmp.getRoot(), "charts.cfg", "include sub/a.ecrp\nafter\n\u001a\u0000binary\nnot read\n");
        TestSupport.write(tmp.getRoot(), "sub/a.ecrp", "x\n");
        FileLineReader r = new FileLineReader(list.getPath());
        assertEquals("", r.readLine());
        assertEquals("x", r.readLine());
        assertEquals("file " + new File(tmp.getRoot(), "sub/a.ecrp").getPath() + " line 1", r.getInfo());
        assertEquals("", r.readLine());
        assertEquals("after", r.readLine());
        assertNull(r.readLine());
        assertNull(r.readLine());
    }
}
