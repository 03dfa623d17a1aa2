/*
 * Describes one file published in a feed: its name, size in bytes, download link, hash,
 * modification time and a directory flag. refreshFeedItems builds each item from a file in the web
 * directory.
 */
package oracle.retail.xenvironment.atoms.update.rss;

/**
 * Represents an item in an RSS feed.
 *
 */
public class Item
{
    private boolean _directory;
    private Enclosure _enclosure;
    private String _hash;
    /**
     * Milliseconds since the epoch from File.lastModified, which is 0 if the file is missing.
     */
    private long _lastModifiedTimeStamp;
    private long _length;
    private String _link;
    /**
     * The bare file name; cleanupFeed resolves it against the web directory to decide whether to
     * keep the item.
     */
    private String _title;

    public boolean getDirectory()
    {
        return _directory;
    }

    public Enclosure getEnclosure()
    {
        return _enclosure;
    }

    public String getHash()
    {
        return _hash;
    }

    public long getLastModifiedTimeStamp()
    {
        return _lastModifiedTimeStamp;
    }

    public long getLength()
    {
        return _length;
    }

    public String getLink()
    {
        return _link;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setDirectory(boolean argDirectory)
    {
        _directory = argDirectory;
    }

    public void setEnclosure(Enclosure argEnclosure)
    {
        _enclosure = argEnclosure;
    }

    public void setHash(String argHash)
    {
        _hash = argHash;
    }

    public void setLastModifiedTimeStamp(long argLastModifiedTimeStamp)
    {
        _lastModifiedTimeStamp = argLastModifiedTimeStamp;
    }

    public void setLength(long argLength)
    {
        _length = argLength;
    }

    public void setLink(String argLink)
    {
        _link = argLink;
    }

    public void setTitle(String argTitle)
    {
        _title = argTitle;
    }
}
