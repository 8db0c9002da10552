/*
 * Records one downloaded script or stylesheet: its URL, raw and gzipped byte counts, its type and
 * its fragment breakdown. Instances act as value objects, and equality and hash use all five
 * fields, fragments included.
 */
package com.atlassian.pageweight;

import com.google.common.base.Objects;

import java.util.Collection;

public class WebResource
{
    private final String url;
    private final long size;
    private final long gzipSize;
    private final ResourceType type;
    private final Collection<WebResourceFragment> fragments;
    
    public WebResource(String url, long size, long gzipSize, ResourceType type, Collection<WebResourceFragment> fragments)
    {
        this.url = url;
        this.size = size;
        this.gzipSize = gzipSize;
        this.type = type;
        this.fragments = fragments;
    }

    public Collection<WebResourceFragment> getFragments()
    {
        return fragments;
    }

    public String getUrl()
    {
        return url;
    }

    public long getSize()
    {
        return size;
    }

    public long getGzipSize()
    {
        return gzipSize;
    }

    /**
     * Builds a new pair on each call; the result class sums these pairs across resources.
     */
    public ResourceSize getResourceSize()
    {
        return new ResourceSize(size, gzipSize);
    }

    /**
     * Divides the raw size by the gzipped size as a float; for example, 1000 and 250 give 4.0, and
     * a higher value means stronger compression.
     */
    public float getCompressionRatio()
    {
        return (float) getSize() / getGzipSize(); 
    }
    
    public ResourceType getType()
    {
        return type;
    }
    
    @Override
    public String toString()
    {
        return Objects.toStringHelper(this)
                .add("url", url)
                .add("size", size)
                .add("gzipSize", gzipSize)
                .add("type", type)
                .add("fragments", fragments)
                .toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        WebResource that = (WebResource) o;
        // The long fields are boxed here, so they are compared by value.
        return Objects.equal(url, that.url) &&
                Objects.equal(size, that.size) &&
                Objects.equal(gzipSize, that.gzipSize) &&
                Objects.equal(type, that.type) &&
                Objects.equal(fragments, that.fragments);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(url, size, gzipSize, type, fragments);
    }

    /**
     * Each type carries the tag to search for, the attribute that holds the URL and the extension
     * that a URL path must end with to be measured.
     */
    public enum ResourceType {
        CSS(
                "link",              // Tag
                "href",              // Attribute
                "css"),              // Extension
        JS(
                "script",
                "src",
                "js");
        public final String tag;
        public final String attribute;
        public final String extension;

        ResourceType(String tag, String attribute, String extension)
        {
            this.tag = tag;
            this.attribute = attribute;
            this.extension = extension;
        }
    }
}
