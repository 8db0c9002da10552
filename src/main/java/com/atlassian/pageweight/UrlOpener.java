package com.atlassian.pageweight;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Wrapper to allow for easier tests
 */
public class UrlOpener
{
    /**
     * Tests override this to supply content. The caller must close the returned stream.
     */
    public InputStream getInputStream(URL url) throws IOException
    {
        return url.openConnection().getInputStream();
    }
}
