/*
 * Tests the page-weight analysis end to end. Before each test, a temporary site is written holding
 * a marked batch script, a plain script and a stylesheet. A page linking them is loaded from disk
 * in HtmlUnit, and the analyser's downloads go to a separate folder. Most tests inspect that one
 * result: the saved copies, fragments, per-type lists, totals, CSV and compression ratio. One test
 * runs a second analysis on a page with an unusable script URL.
 */
package com.atlassian.pageweight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

public class WebDriverResourceAnalyserTest
{
    // 140 bytes; the first marker's match starts at the ';' (byte 9), the second at byte 69.
    private static final String BATCH = "var a = 1;/* module-key = 'k:one', location = 'one.js' */\nvar b = 2;\n"
            + "/* module-key = 'k:two', location = 'two.js' */\nvar c = 'the largest';\n";
    private static final String PLAIN = "var x = 'hello';\n";
    private static final String STYLE = "body { color: red; }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit creates a new instance for each test, so every test gets its own driver, which quit()
     * closes afterwards.
     */
    private WebDriver driver = new HtmlUnitDriver();
    private Path site;
    private Path downloads;
    private WebDriverResourceResult result;

    @Before
    public void analysePage() throws IOException
    {
        site = folder.newFolder("site").toPath();
        // This folder is not created here, so every file the tests later read beneath it was
        // written by the analysis.
        downloads = folder.getRoot().toPath().resolve("downloads");
        write("batch.js", BATCH);
        write("plain.js", PLAIN);
        write("style.css", STYLE);
        // The stylesheet comes first in the document, an icon link and an inline script are skipped.
        result = analyse("<link rel='stylesheet' href='style.css?v=3'><link rel='icon' href='favicon.png'>"
                + "<script src='batch.js?v=2'></script><script>var inline = 1;</script><script src='plain.js'></script>");
    }

    @After
    public void quit()
    {
        driver.quit();
    }

    @Test
    public void analysesLoadedPageIntoRawAndGzippedCopies() throws IOException
    {
        // JavaScript resources come before CSS even though the stylesheet appears first in the
        // page, and query strings stay in the reported URLs.
        assertEquals(ImmutableList.of(url("batch.js?v=2"), url("plain.js"), url("style.css?v=3")), urls(result.getAllResources()));
        // File names drop the query string and take an index counted within each type: the scripts
        // are 0 and 1, and the stylesheet is 0 again.
        String[] names = {"0_batch.js", "1_plain.js", "0_style.css"};
        String[] contents = {BATCH, PLAIN, STYLE};
        for (int i = 0; i < names.length; i++)
        {
            WebResource resource = result.getAllResources().get(i);
            // The files were written as US-ASCII, so the expected byte counts equal the string
            // lengths: 140, 17 and 21.
            byte[] content = contents[i].getBytes(StandardCharsets.US_ASCII);
            Path raw = downloads.resolve("uncompressed").resolve(names[i]);
            Path gzipped = downloads.resolve("gzipped").resolve(names[i]);
            assertArrayEquals(content, Files.readAllBytes(raw));
            assertEquals(content.length, resource.getSize());
            // The gzipped size is checked against the saved file rather than a fixed number, so
            // the test does not depend on the exact compressor output.
            assertEquals(Files.size(gzipped), resource.getGzipSize());
            try (InputStream in = new GZIPInputStream(Files.newInputStream(gzipped)))
            {
                assertArrayEquals(content, ByteStreams.toByteArray(in));
            }
        }
    }

    @Test
    public void splitsFilesAtModuleMarkersLargestFirst()
    {
        // Worked from the marker offsets 9 and 69: k:one covers 69 - 9 = 60 bytes and k:two covers
        // 140 - 69 = 71, so k:two is listed first. The 9 bytes before the first marker belong to
        // no fragment.
        assertEquals(ImmutableList.of(new WebResourceFragment("k:two", "two.js", 71), new WebResourceFragment("k:one", "one.js", 60)),
                result.getJsResources().get(0).getFragments());
        // A file with no markers becomes a single fragment with UNKNOWN key and location, spanning
        // all 17 bytes.
        assertEquals(ImmutableList.of(new WebResourceFragment(WebResourceFragment.UNKNOWN, WebResourceFragment.UNKNOWN, 17)),
                result.getJsResources().get(1).getFragments());
    }

    @Test
    public void listsResourcesByType()
    {
        List<WebResource> all = result.getAllResources();
        // The combined list is the scripts followed by the stylesheet, so each per-type list must
        // equal a slice of it.
        assertEquals(all.subList(0, 2), result.getJsResources());
        assertEquals(all.subList(2, 3), result.getCssResources());
    }

    @Test
    public void totalsSizesPerType()
    {
        List<WebResource> js = result.getJsResources();
        long jsGzipped = js.get(0).getGzipSize() + js.get(1).getGzipSize();
        long cssGzipped = result.getCssResources().get(0).getGzipSize();
        // The JavaScript size is 140 + 17 = 157.
        assertEquals(157, result.getSummary().getJavaScript().getSize());
        assertEquals(jsGzipped, result.getSummary().getJavaScript().getGzipSize());
        assertEquals(21, result.getSummary().getCss().getSize());
        // A predicate that matches nothing yields zero for both sizes rather than failing.
        ResourceSize none = result.getSizeOfMatchingResources(resource -> false);
        assertEquals(0, none.getSize());
        assertEquals(0, none.getGzipSize());
        // Totals are comma-separated in this order: JavaScript raw, JavaScript gzipped, CSS raw,
        // CSS gzipped.
        assertEquals("157," + jsGzipped + ",21," + cssGzipped, result.getTotals());
    }

    @Test
    public void savesOneCsvRowPerResource()
    {
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text))
        {
            result.saveCsv(writer);
        }
        List<WebResource> all = result.getAllResources();
        // Expected output is a header, then one row per resource in getAllResources order, each
        // ending in the platform line separator.
        assertEquals(String.format("Resource URL,Size,Gzipped size%n%s,140,%d%n%s,17,%d%n%s,21,%d%n",
                url("batch.js?v=2"), all.get(0).getGzipSize(), url("plain.js"), all.get(1).getGzipSize(),
                url("style.css?v=3"), all.get(2).getGzipSize()), text.toString());
    }

    @Test
    public void compressionRatioIsRawOverGzipped()
    {
        WebResource batch = result.getAllResources().get(0);
        // The expected value uses the same float division, so an exact match with zero tolerance
        // holds.
        assertEquals(140f / batch.getGzipSize(), batch.getCompressionRatio(), 0f);
    }

    @Test
    public void sourceThatIsNoValidUrlEndsTheAnalysis()
    {
        // A script source with a scheme that java.net.URL cannot handle makes analyseResources
        // throw, instead of skipping that resource.
        assertThrows(MalformedURLException.class, () -> analyse("<script src='nosuchprotocol:x.js'></script>"));
    }

    /**
     * Overwrites index.html with the given head, reloads it through its file URI and analyses into
     * the same downloads folder.
     */
    private WebDriverResourceResult analyse(String head) throws IOException
    {
        write("index.html", "<html><head>" + head + "</head><body></body></html>");
        driver.get(site.resolve("index.html").toUri().toString());
        return new WebDriverResourceAnalyser(driver, downloads).analyseResources();
    }

    private void write(String name, String content) throws IOException
    {
        Files.write(site.resolve(name), content.getBytes(StandardCharsets.US_ASCII));
    }

    private String url(String name)
    {
        return "file:" + site.resolve(name).toAbsolutePath();
    }

    private static List<String> urls(List<WebResource> resources)
    {
        return resources.stream().map(WebResource::getUrl).collect(Collectors.toList());
    }
}
