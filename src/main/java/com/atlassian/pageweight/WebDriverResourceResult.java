/*
 * Holds the measured JS and CSS resources of one page. From them it derives per-type lists, summed
 * sizes, a CSV listing and a totals line, each computed from the stored list on every call by
 * filtering it with a type predicate.
 */
package com.atlassian.pageweight;

import com.atlassian.collectors.CollectorsUtil;
import com.google.common.base.Objects;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class WebDriverResourceResult
{
    private final List<WebResource> resources;

    public WebDriverResourceResult(List<WebResource> resources)
    {
        // Copies the given list, so later changes to the caller's list do not reach this result.
        this.resources = new ArrayList<>(resources);
    }

    public List<WebResource> getAllResources()
    {
        return resources;
    }

    public List<WebResource> getCssResources()
    {
        return getWebResourcesOfType(WebResource.ResourceType.CSS);
    }

    public List<WebResource> getJsResources()
    {
        return getWebResourcesOfType(WebResource.ResourceType.JS);
    }

    public Summary getSummary()
    {
        ResourceSize jsSize = getSizeOfMatchingResources(filterForType(WebResource.ResourceType.JS));
        ResourceSize cssSize = getSizeOfMatchingResources(filterForType(WebResource.ResourceType.CSS));
        return new Summary(jsSize, cssSize);
    }
    
    /**
     * Starts from (0, 0) and adds the sizes of each matching resource, so no match gives zeros;
     * ResourceSize::add also merges partial sums.
     */
    public ResourceSize getSizeOfMatchingResources(Predicate<WebResource> filter)
    {
        return getWebResourceStream(filter).reduce(new ResourceSize(0, 0), (current, resource) -> ResourceSize.add(current, resource.getResourceSize()), ResourceSize::add);
    }

    public void saveCsv(PrintWriter writer)
    {
        // Writes a header row, then one row per stored resource in list order.
        writer.println("Resource URL,Size,Gzipped size");

        for(WebResource resource : getAllResources())
        {
            writer.println(String.format("%s,%d,%d", resource.getUrl(), resource.getSize(), resource.getGzipSize()));
        }
    }

    public String getTotals()
    {
        Summary sum = getSummary();
        // Gives four numbers in a fixed order: JS size, JS gzip size, CSS size and CSS gzip size,
        // for example '900,300,200,50'.
        return String.format("%d,%d,%d,%d",
                sum.getJavaScript().getSize(),
                sum.getJavaScript().getGzipSize(),
                sum.getCss().getSize(),
                sum.getCss().getGzipSize());
    }

    private Predicate<WebResource> filterForType(WebResource.ResourceType type)
    {
        return resource -> resource.getType() == type;
    }

    private List<WebResource> getWebResourcesOfType(WebResource.ResourceType type)
    {
        return getWebResourceStream(filterForType(type)).collect(CollectorsUtil.toImmutableList());
    }

    private Stream<WebResource> getWebResourceStream(Predicate<WebResource> filter)
    {
        return resources.stream().filter(filter);
    }

    /**
     * Pairs the JS total with the CSS total, as built by getSummary.
     */
    public static class Summary
    {
        private final ResourceSize javaScript;
        private final ResourceSize css;

        public Summary(ResourceSize javaScript, ResourceSize css)
        {
            this.javaScript = javaScript;
            this.css = css;
        }

        public ResourceSize getJavaScript()
        {
            return javaScript;
        }

        public ResourceSize getCss()
        {
            return css;
        }
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this).add("resources", resources).toString();
    }
}
