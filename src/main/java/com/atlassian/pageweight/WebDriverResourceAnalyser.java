/*
 * Measures the script and stylesheet files that a WebDriver page references. It finds the matching
 * elements, downloads each URL and records the raw and gzipped sizes of the file. Each download is
 * read once and written to two files at the same time: a plain copy under 'uncompressed' and a
 * gzip copy under 'gzipped'. Both sizes are then read back from disk. The plain copy is also
 * scanned for module-key markers, which split it into fragments. All JS resources come before all
 * CSS ones in the result.
 */
package com.atlassian.pageweight;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.TeeOutputStream;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WebDriverResourceAnalyser
{
    private final WebDriver driver;
    private final UrlOpener urlOpener;
    private Path uncompressedDownloads;
    private Path gzippedDownloads;
    
    public WebDriverResourceAnalyser(WebDriver driver, Path downloadDirectory) throws IOException
    {
        this(driver, downloadDirectory, new UrlOpener());
    }

    @VisibleForTesting
    WebDriverResourceAnalyser(WebDriver driver, Path downloadDirectory, UrlOpener urlOpener) throws IOException
    {
        this.driver = driver;
        this.urlOpener = urlOpener;
        // Creates both subdirectories if they are missing and reuses them if they exist; a later
        // file with the same name replaces the earlier one.
        this.uncompressedDownloads = Files.createDirectories(downloadDirectory.resolve("uncompressed"));
        this.gzippedDownloads = Files.createDirectories(downloadDirectory.resolve("gzipped"));
    }
    
    public WebDriverResourceResult analyseResources() throws IOException
    {
        return new WebDriverResourceResult(ImmutableList.copyOf(Iterables.concat(
                getResources(WebResource.ResourceType.JS),
                getResources(WebResource.ResourceType.CSS)
                )));
    }
    
    private Iterable<WebResource> getResources(WebResource.ResourceType type) throws IOException
    {
        List<WebResource> resources = new LinkedList<>();
        // Elements are visited in document order, and fileCount advances only for URLs that pass
        // the extension check, so kept downloads are numbered 0, 1, 2 and so on within each type.
        List<WebElement> elements = driver.findElements(By.tagName(type.tag));
        int fileCount = 0;
        
        for(WebElement element : elements)
        {
            final String src = element.getAttribute(type.attribute);
            if (src != null && !src.isEmpty())
            {
                // A value that does not parse as an absolute URL throws MalformedURLException,
                // which is an IOException, and that ends the whole analysis.
                URL url = new URL(src);
                // Only the path is tested, so a query string does not hide the extension:
                // '/s/app.js?v=2' is kept, while a link to '/favicon.ico' is skipped.
                if (!url.getPath().endsWith("." + type.extension))
                {
                    continue;
                }
                resources.add(analyseURL(url, type, fileCount));
                fileCount++;
            }

        }
        
        return resources;
    }
    
    private WebResource analyseURL(URL url, WebResource.ResourceType type, int fileCount) throws IOException
    {
        String filePart = url.getPath();
        // The count prefix keeps URLs with the same last segment apart; for example, '/a/batch.js'
        // and '/b/batch.js' become '0_batch.js' and '1_batch.js'.
        String filename = fileCount + "_" + filePart.substring(filePart.lastIndexOf('/') + 1,
                filePart.length());

        Path resourceFile = this.uncompressedDownloads.resolve(filename);
        Path compressedFile = this.gzippedDownloads.resolve(filename);
        
        writeFiles(url, resourceFile, compressedFile);
        
        // Sizes are read only after writeFiles has closed every stream, so the gzip file already
        // includes its trailer.
        return new WebResource(
                url.toString(), 
                Files.size(resourceFile),
                Files.size(compressedFile),
                type,
                analyzeFragments(resourceFile));
    }
    
    private void writeFiles(URL url, Path resourceFile, Path compressedFile) throws IOException
    {
        // The resources close in reverse order. The tee closes first, which closes both the plain
        // file and the gzip stream, and the gzip close finishes the compressed data before its
        // file closes.
        try(InputStream inputStream = urlOpener.getInputStream(url);
                OutputStream outputFile = Files.newOutputStream(resourceFile);
                OutputStream compressedOutputFile = Files.newOutputStream(compressedFile);
                OutputStream gzipOutput =  new GZIPOutputStream(compressedOutputFile);
                OutputStream combinedOutput = new TeeOutputStream(outputFile, gzipOutput); )
        {
            ByteStreams.copy(inputStream, combinedOutput); 
        }
    }
    
    /**
     * A fragment runs from its marker to the next marker, or to the end of the file for the last
     * one. For example, markers at offsets 0 and 120 in a 300-byte file give fragments of 120 and
     * 180, returned as 180 and then 120.
     */
    private Collection<WebResourceFragment> analyzeFragments(Path resourceFile) throws IOException
    {
        // Because '.' does not cross line breaks, each match lies within a single line and starts
        // at that line's first '/', or at a ';' just before it.
        Pattern pattern = Pattern.compile(";?/.+module-key = '(.+?)', location = '(.+?)'");
        List<WebResourceFragment> result = new ArrayList<>();
        int prevBeginning = 0;
        String moduleKey = null;
        String location = null;
        
        try(InputStream resource = Files.newInputStream(resourceFile))
        {
            // ASCII decoding turns each byte into exactly one char, so match offsets line up with
            // the byte count from Files.size.
            String content = CharStreams.toString(new InputStreamReader(resource, "ASCII"));
            Matcher matcher = pattern.matcher(content);
            
            while(matcher.find())
            {
                int beginning = matcher.start();
                // The first marker only opens a fragment, so any bytes before it belong to no
                // fragment.
                if (moduleKey != null)
                {
                    result.add(new WebResourceFragment(moduleKey, location, beginning - prevBeginning));
                }

                moduleKey = matcher.group(1);
                location = matcher.group(2);
                prevBeginning = beginning;
            }
            
            if (moduleKey != null)
            {
                result.add(new WebResourceFragment(moduleKey, location, Files.size(resourceFile) - prevBeginning));
            }
            else
            {
                // If the file has no marker, the whole file becomes one fragment with both key and
                // location set to UNKNOWN.
                result.add(new WebResourceFragment(WebResourceFragment.UNKNOWN, WebResourceFragment.UNKNOWN, Files.size(resourceFile) - prevBeginning));
            }
            
            // Sorts the fragments largest first.
            Collections.sort(result, (r1, r2) -> (int) (r2.getSize() - r1.getSize()));
            return ImmutableList.copyOf(result);
        }
    }
}
