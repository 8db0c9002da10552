/*
 * Holds a raw byte count and a gzipped byte count as one immutable pair, so both totals can be
 * summed together.
 */
package com.atlassian.pageweight;

public class ResourceSize
{
    final long size;
    final long gzipSize;
    
    public ResourceSize(long size, long gzipSize)
    {
        this.size = size;
        this.gzipSize = gzipSize;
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
     * Adds each component separately; for example, (100, 30) plus (50, 20) gives (150, 50).
     */
    public static ResourceSize add(ResourceSize resource1, ResourceSize resource2)
    {
        return new ResourceSize(resource1.getSize() + resource2.getSize(), resource1.getGzipSize() + resource2.getGzipSize());
    }
}
