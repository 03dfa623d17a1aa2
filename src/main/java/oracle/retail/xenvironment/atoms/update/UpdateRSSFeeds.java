package oracle.retail.xenvironment.atoms.update;

import dtv.util.StringUtils;
import dtv.util.jaxb.JaxbHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import oracle.retail.xenvironment.action.ActionResult;
import oracle.retail.xenvironment.atoms.Atom;
import oracle.retail.xenvironment.atoms.update.rss.Channel;
import oracle.retail.xenvironment.atoms.update.rss.EnvRSS;
import oracle.retail.xenvironment.atoms.update.rss.Item;
import oracle.retail.xenvironment.config.XenvConfig;
import oracle.retail.xenvironment.config.XenvironmentProperties;
import oracle.retail.xenvironment.util.XenvFileUtils;
import oracle.retail.xstore.jna.NativeApiHelper;

import org.apache.commons.io.FileUtils;

/**
 * This atom adds and removes files to RSS feeds.
 *
 */
public class UpdateRSSFeeds extends Atom
{
    /** Key defining an integer number of days to keep files in the feed. */
    private static final String EXPIRATION_DAYS = "expiration_days";

    /** The property prefix for RSS feed categories. */
    private static final String RSS_CATEGORY_PATH = "rss.category.";

    @Inject
    private UpdateHelper _updateHelper;
    @Inject
    private XenvConfig _xenvConfig;
    @Inject
    private XenvironmentProperties _xenvironmentProperties;

    @Override
    protected ActionResult runAtomImpl()
    {
        try
        {
            String category = getCategory();

            Collection<String> categories;

            // A null or empty category_to_update means every category found in the properties is
            // processed.
            if (StringUtils.isEmpty(category))
            {
                categories = _updateHelper.getCategories();
            }
            else
            {
                categories = new ArrayList<>();
                categories.add(category);
            }

            _logger.debug("Categories: {}", categories);

            // Categories are processed in turn. An exception in one stops the rest, though feeds
            // already written stay written.
            for (String c : categories)
            {
                processCategory(c);
            }
        }
        catch (JAXBException
             | IOException e)
        {
            return ActionResult.error("CAUGHT EXCEPTION", e);
        }

        return ActionResult.success("All feeds have been updated.");
    }

    @Override
    protected void validateConfigs()
    {
        // Fails validation when expiration_days is unset. getExpirationDays relies on it.
        assertSet(EXPIRATION_DAYS);
    }

    /**
     * Removes old files from {@code wwwDirectory} and drops feed items whose files no longer exist.
     *
     * @param wwwDirectory
     *            The directory containing the files
     * @param rss
     *            The feed
     * @param baseURL
     *            The base URL
     * @throws IOException
     *             if deleting old files fails
     */
    private void cleanupFeed(File wwwDirectory, EnvRSS rss, String baseURL)
        throws IOException
    {
        _logger.info("Removing files older than {} days.", getExpirationDays());

        // Expired files are deleted first, so the existence check below drops their items in the
        // same pass.
        if (wwwDirectory.exists())
        {
            XenvFileUtils.deleteOldFiles(wwwDirectory, ".*", getExpirationDays(), _logger);
        }

        // A feed created because no file existed has no channel yet, so there are no items to
        // prune.
        if ((rss == null)
            || (rss.getChannel() == null))
        {
            return;
        }

        ListIterator<Item> iterator = rss.getChannel().getItems().listIterator();

        while (iterator.hasNext())
        {
            Item currentItem = iterator.next();

            // An item's title is its file name relative to the web directory, and the link is
            // rebuilt from it.
            if (!new File(wwwDirectory, currentItem.getTitle()).exists())
            {
                _logger.info("File {} no longer exists and will be removed from the feed.",
                    currentItem.getTitle());
                iterator.remove();
            }
            else
            {
                currentItem.setLink(baseURL + '/' + currentItem.getTitle());
            }
        }
    }

    /**
     * Copies files matching the configured pattern from the source directory to the destination
     * directory. Once copied, they are deleted from the source.
     *
     * @param category
     *            The configured category
     * @param wwwDirectory
     *            The destination directory
     * @throws IOException
     *             In the event that the files cannot be copied or deleted
     */
    private void copyNewFiles(String category, File wwwDirectory)
        throws IOException
    {
        String readyMarkerName = _updateHelper.getReadyMarker(category);

        File readyMarkerFile = null;

        // With no ready marker configured, files are copied on every run. With one configured but
        // absent, this run adds nothing.
        if (readyMarkerName != null)
        {
            readyMarkerFile = new File(readyMarkerName);

            if (!readyMarkerFile.exists())
            {
                _logger.info("Ready marker {} does not exist, no files will be added.", readyMarkerName);
                return;
            }
        }

        File[] fileList = _updateHelper.getSourceFileList(category);

        if (fileList != null)
        {
            for (File currentFile : fileList)
            {
                _logger.info("Moving {} to {}", currentFile.getAbsolutePath(),
                    wwwDirectory.getAbsolutePath());

                File destinationFile = new File(wwwDirectory, currentFile.getName());

                // Any file of the same name is removed first so the new copy replaces it. The copy
                // takes the current time rather than the source's modification time.
                if (destinationFile.exists())
                {
                    FileUtils.forceDelete(destinationFile);
                }

                FileUtils.copyFile(currentFile, destinationFile, false);

                // The source is deleted only after its copy succeeds, so a failed copy leaves it
                // in place for the next run.
                FileUtils.forceDelete(currentFile);
            }
        }

        // The marker is removed only after every file has moved. If a move throws, the marker
        // remains and the next run tries again.
        if (!StringUtils.isEmpty(readyMarkerName))
        {
            _logger.debug("Removing ready marker {}", readyMarkerName);
            FileUtils.forceDelete(readyMarkerFile);
        }
    }

    /**
     * @return The configured category, if any
     */
    private String getCategory()
    {
        return config().get("category_to_update");
    }

    /**
     * @return The number of days in the configuration
     */
    private int getExpirationDays()
    {
        return config().integer(EXPIRATION_DAYS);
    }

    /**
     * Gets the hostname of this machine, preferring the configured registration hostname, then the
     * native hostname, then the local host name.
     *
     * @return The first label of the best guess hostname of the local machine
     */
    private String getSelfHostname()
    {
        try
        {
            String fqdn = _xenvConfig.getRegistrationHostname();

            if (org.apache.commons.lang3.StringUtils.isEmpty(fqdn))
            {
                fqdn = NativeApiHelper.getInstance().getHostname();
            }

            if (org.apache.commons.lang3.StringUtils.isEmpty(fqdn))
            {
                fqdn = InetAddress.getLocalHost().getHostName();
            }

            // Only the first label is kept, so "a.b.c" becomes "a".
            if (fqdn.contains("."))
            {
                fqdn = fqdn.split("\\.")[0];
            }

            return fqdn;
        }
        catch (UnknownHostException ex)
        {
            // If every lookup fails, the feed links use "localhost".
            _logger.error("Couldn't get local hostname, will use localhost!", ex);
            return "localhost";
        }
    }

    /**
     * Modifies the feed file for the given category.
     *
     * @param category
     *            The category's name
     * @throws JAXBException
     *             In the event of an error unmarshalling the existing feed
     * @throws IOException
     *             in the event of an error deleting old files or copying new ones
     */
    private void processCategory(String category)
        throws JAXBException,
               IOException
    {
        _logger.info("Checking for updates in category {}", category);

        String location = _xenvironmentProperties.get(RSS_CATEGORY_PATH + category + ".web_location");

        // The path is relative to the working directory and is a plain concatenation, so location
        // should start with a separator: "/updates/x" gives wwwroot/updates/x.
        File wwwDirectory = Paths.get("wwwroot" + location).toFile();

        if (!wwwDirectory.exists())
        {
            _logger.info("Directory {} does not exist - creating.", wwwDirectory.getAbsolutePath());
            FileUtils.forceMkdir(wwwDirectory);
        }
        else if (!wwwDirectory.isDirectory())
        {
            throw new IOException("web location " + wwwDirectory.getAbsolutePath()
                + " exists but is not a directory!");
        }

        // The feed file is kept in the same directory as the files it lists.
        File feedFile = new File(wwwDirectory, category + "-rss.xml");

        EnvRSS rss = unmarshalFeed(feedFile);

        String baseURL = "https://" + getSelfHostname() + ':' + _xenvConfig.getEnvironmentFileServerPort()
            + "/updates/" + category;

        _logger.debug("Base URL: {}", baseURL);

        cleanupFeed(wwwDirectory, rss, baseURL);

        // Covers a newly created or channel-less feed so that setItems below has a target.
        if (rss.getChannel() == null)
        {
            rss.setChannel(new Channel());
        }

        // Copying happens before the item list is rebuilt, so files moved in this run appear in
        // this run's feed.
        copyNewFiles(category, wwwDirectory);

        // The item list is replaced with one built from the files now in the directory.
        rss.getChannel().setItems(refreshFeedItems(category, wwwDirectory, baseURL));

        _logger.debug(() -> "Marshalling feed to " + feedFile.getAbsolutePath());
        JaxbHelper.marshal(rss, feedFile);
    }

    /**
     * @param argCategory
     * @param argSourceDirectory
     * @param argBaseURL
     * @return The feed items for the matching files in {@code argSourceDirectory}
     * @throws IOException
     */
    private ArrayList<Item> refreshFeedItems(String argCategory, File argSourceDirectory, String argBaseURL)
        throws IOException
    {
        String filter =
            _xenvironmentProperties.get(RSS_CATEGORY_PATH + argCategory + ".filter");

        File[] fileList = dtv.util.FileUtils.getFileList(argSourceDirectory, filter, 0);

        ArrayList<Item> ret = new ArrayList<>();

        // A null file list produces an empty item list, not an error.
        if (fileList == null)
        {
            _logger.info("No files for category {}", argCategory);
        }
        else
        {
            for (File currentFile : fileList)
            {
                _logger.debug(() -> "Adding file " + currentFile.getAbsolutePath()
                    + " to feed " + argCategory);

                Item item = new Item();
                item.setTitle(currentFile.getName());
                item.setLength(currentFile.length());
                item.setLink(argBaseURL + '/' + currentFile.getName());
                // Every listed file is read in full to compute its SHA-1 on each run.
                item.setHash(dtv.util.FileUtils.calculateSHA1(currentFile));
                item.setLastModifiedTimeStamp(currentFile.lastModified());
                item.setDirectory(false);

                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * @param argFeedFile
     * @return The feed as specified in the feed file, an empty feed is returned if the file does
     *         not exist
     * @throws JAXBException
     *             In the event that the feed is invalid
     * @throws IOException
     *             In the event that the feed cannot be read
     */
    private EnvRSS unmarshalFeed(File argFeedFile)
        throws JAXBException,
               IOException
    {
        // A missing feed file gives an empty feed whose channel is null. Callers must set a
        // channel before adding items.
        if (!argFeedFile.exists())
        {
            return new EnvRSS();
        }

        _logger.debug(() -> "Unmarshalling feed from " + argFeedFile.getAbsolutePath());
        return JaxbHelper.unmarshalXml(EnvRSS.class, argFeedFile);
    }
}
