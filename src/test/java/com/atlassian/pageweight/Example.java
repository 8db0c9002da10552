/*
 * Runs the page-weight analysis against a live page, using a browser driver with no window. The
 * analyser downloads the page's resources into the given folder, and its result is printed in
 * three forms. The driver is quit in a finally block, so the session also ends when loading,
 * analysis or printing throws.
 */
package com.atlassian.pageweight;

import java.io.PrintWriter;
import java.nio.file.Paths;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * Usage: Example pageUrl downloadDir. Opens the page in HtmlUnit's WebDriver, analyses it and
 * prints the CSV rows, the totals line and each resource's fragments.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        WebDriver driver = new HtmlUnitDriver();
        try
        {
            driver.get(args[0]);
            WebDriverResourceResult result = new WebDriverResourceAnalyser(driver, Paths.get(args[1])).analyseResources();
            // The PrintWriter buffers, so it is flushed before the following println calls write
            // directly to System.out; otherwise the CSV could appear after the totals. It is not
            // closed, because that would close System.out.
            PrintWriter out = new PrintWriter(System.out);
            result.saveCsv(out);
            out.flush();
            System.out.println(result.getTotals());
            for (WebResource resource : result.getAllResources())
            {
                System.out.println(resource.getUrl());
                for (WebResourceFragment fragment : resource.getFragments())
                {
                    System.out.println("    " + fragment.getModuleKey() + " " + fragment.getLocation() + " " + fragment.getSize());
                }
            }
        }
        finally
        {
            driver.quit();
        }
    }
}
