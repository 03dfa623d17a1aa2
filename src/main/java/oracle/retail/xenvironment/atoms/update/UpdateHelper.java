package oracle.retail.xenvironment.atoms.update;

import dtv.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import oracle.retail.xenvironment.config.XenvConfigKey;
import oracle.retail.xenvironment.config.XenvironmentProperties;

/**
 * Reads the RSS feed category settings from the environment properties.
 *
 */
public class UpdateHelper
{
    private static final String RSS_CATEGORY_PATH = "rss.category.";

    private String _directoryForTesting;
    @Inject
    private XenvironmentProperties _xenvironmentProperties;

    Collection<String> getCategories()
    {
        Set<XenvConfigKey<?>> propSet = _xenvironmentProperties.getPropertyNames();

        // A set, so a category named by several keys (filter, source_directory and so on) is
        // returned once, in no defined order.
        Collection<String> categories = new HashSet<>();

        for (XenvConfigKey<?> key : propSet)
        {
            String name = key.getName();

            // The prefix test has no trailing dot, and index 2 is the third dot-separated segment,
            // so "rss.category.foo.filter" yields "foo". A matching key with fewer than three
            // segments throws ArrayIndexOutOfBoundsException.
            if (name.startsWith("rss.category"))
            {
                String categoryName = name.split("\\.")[2];

                categories.add(categoryName);
            }
        }

        return categories;
    }

    /**
     * @param argCategory The category
     * @return An array of files based on {@code argCategory}'s destination directory and filter.
     */
    File[] getDestinationFileList(String argCategory)
    {
        return FileUtils.getFileList(new File(getDestinationDirectory(argCategory)),
            getFilter(argCategory), 0);
    }

    /**
     * @param argCategory The category
     * @return The path to the ready marker file
     */
    String getReadyMarker(String argCategory)
    {
        return _xenvironmentProperties.get(RSS_CATEGORY_PATH + argCategory + ".ready_marker");
    }

    /**
     * @param argCategory
     * @return An array of files based on {@code argCategory}'s source directory and filter.
     */
    File[] getSourceFileList(String argCategory)
    {
        return FileUtils.getFileList(new File(getSourceDirectory(argCategory)),
            getFilter(argCategory), 0);
    }

    /**
     * @param argCategory
     * @return The category's {@code downloaded_means_applied} setting
     */
    boolean isDownloadedMeansApplied(String argCategory)
    {
        return _xenvironmentProperties
            .bool(RSS_CATEGORY_PATH + argCategory + ".downloaded_means_applied");
    }

    /**
     * Sets the source and destination directories to a specified path. Use for testing to override
     * the configured source directories and destination directories.
     *
     * @param argDirectoryForTesting
     *            The path to the directory
     */
    void setDirectoryForTesting(String argDirectoryForTesting)
    {
        _directoryForTesting = argDirectoryForTesting;
    }

    /**
     * @param argCategory
     * @return The destination directory for the specified category
     */
    private String getDestinationDirectory(String argCategory)
    {
        // The testing override replaces both source and destination, so both resolve to the same
        // directory while it is set.
        if (_directoryForTesting != null)
        {
            return _directoryForTesting;
        }

        return _xenvironmentProperties.get(RSS_CATEGORY_PATH + argCategory + '.'
            + "destination_directory");
    }

    /**
     * @param argCategory
     * @return The filter for the specified category
     */
    private String getFilter(String argCategory)
    {
        return _xenvironmentProperties.get(RSS_CATEGORY_PATH + argCategory + ".filter");
    }

    /**
     * @param argCategory
     * @return The source directory for the specified category
     */
    private String getSourceDirectory(String argCategory)
    {
        if (_directoryForTesting != null)
        {
            return _directoryForTesting;
        }

        return _xenvironmentProperties.get(RSS_CATEGORY_PATH + argCategory + '.' + "source_directory");
    }
}
