/*
 * Root of a feed file read and written through JaxbHelper, wrapping the channel that carries the
 * items.
 */
package oracle.retail.xenvironment.atoms.update.rss;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Makes rss the document element, so whole category-rss.xml files map to this class.
 */
@XmlRootElement(name = "rss")
public class EnvRSS
{
    /**
     * Null on a new instance or when the file has no channel element; cleanupFeed returns early
     * and processCategory then creates one.
     */
    private Channel _channel;
    private String _description;
    private String _link;
    private String _title;

    /**
     * JAXB needs a public no-argument constructor to build the root when reading a feed.
     */
    public EnvRSS()
    {}

    public Channel getChannel()
    {
        return _channel;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getLink()
    {
        return _link;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setChannel(Channel argChannel)
    {
        _channel = argChannel;
    }

    public void setDescription(String argDescription)
    {
        _description = argDescription;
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
