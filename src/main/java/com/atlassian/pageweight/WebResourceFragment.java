/*
 * Describes one slice of a downloaded file that begins at a module-key marker: the key and
 * location taken from the marker, and the slice length in chars. Equality and hash use all three
 * fields.
 */
package com.atlassian.pageweight;

import com.google.common.base.Objects;

public class WebResourceFragment
{
    /**
     * Used for both key and location when a file has no marker, in which case the whole file forms
     * a single fragment.
     */
    public static final String UNKNOWN = "unknown";

    private final String moduleKey;
    private final String location;
    private final long size;

    public WebResourceFragment(String moduleKey, String location, long size)
    {
        this.moduleKey = moduleKey;
        this.location = location;
        this.size = size;
    }

    public String getModuleKey()
    {
        return moduleKey;
    }

    public String getLocation()
    {
        return location;
    }

    public long getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this)
                .add("moduleKey", moduleKey)
                .add("location", location)
                .add("size", size)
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
        WebResourceFragment that = (WebResourceFragment) o;
        return Objects.equal(moduleKey, that.moduleKey) &&
                Objects.equal(location, that.location) &&
                Objects.equal(size, that.size);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(moduleKey, location, size);
    }
}
