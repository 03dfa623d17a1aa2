/*
 * Describes a file attached to a feed item, with its address, media type and checksum written as
 * attributes of the enclosure element.
 */
package oracle.retail.xenvironment.atoms.update.rss;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Represents an enclosure (file) in an RSS item.
 *
 */
public class Enclosure
{
    private long _length;
    private String _md5sum;
    private String _type;
    private String _url;

    /**
     * XmlAttribute on the getters makes JAXB write these values as attributes instead of child
     * elements; a null value leaves its attribute out.
     */
    @XmlAttribute(name = "md5sum")
    public String getMd5sum()
    {
        return _md5sum;
    }

    @XmlAttribute(name = "type")
    public String getType()
    {
        return _type;
    }

    @XmlAttribute(name = "url")
    public String getUrl()
    {
        return _url;
    }

    public void setLength(long argLength)
    {
        _length = argLength;
    }

    public void setMd5sum(String argMd5sum)
    {
        _md5sum = argMd5sum;
    }

    public void setType(String argType)
    {
        _type = argType;
    }

    public void setUrl(String argUrl)
    {
        _url = argUrl;
    }
}
